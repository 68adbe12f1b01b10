/*
 * Draws one resource's title inside a Box as 14sp text in the theme's primary text color, with
 * 14dp padding on every side.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.theme.textPrimary

internal class ResourceTitle(private val item: VoiceResourcePickItem) {
    /**
     * Content is declared as an extension on BoxScope, so it can only be called from inside a Box
     * content lambda.
     */
    @Composable
    fun BoxScope.Content() {
        Text(
            item.title,
            Modifier.padding(14.dp),
            color = textPrimary,
            fontSize = 14.sp
        )
    }
}
