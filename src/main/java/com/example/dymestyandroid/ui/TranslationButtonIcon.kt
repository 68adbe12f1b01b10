/*
 * Draws the translation button's content inside a Row, choosing between the stop and default
 * record drawables, with matching accessibility text, from a single MutableState flag.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.example.dymestyandroid.R

// Content of the start/stop translation button: the icon follows the streaming state.
@Composable
internal fun RowScope.TranslationButtonIcon(isStreaming: MutableState<Boolean>) {
    // Reading isStreaming.value during composition makes Compose redraw this image whenever the
    // flag changes, and fillMaxSize stretches it over all the space the parent allows.
    Image(
        painter = painterResource(if (isStreaming.value) R.drawable.ai_record_stop else R.drawable.ai_record_default),
        contentDescription = if (isStreaming.value) "Stop translation" else "Start translation",
        modifier = Modifier.fillMaxSize()
    )
}
