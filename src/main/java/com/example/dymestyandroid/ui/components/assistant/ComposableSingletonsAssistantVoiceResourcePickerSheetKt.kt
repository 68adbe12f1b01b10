/*
 * Supplies the fixed label for the resource picker sheet's confirm capsule. It takes a BoxScope
 * receiver, so it must be placed inside a Box-based slot.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.PrimaryBlue

/**
 * The 14 dp horizontal padding insets the label inside the capsule. The string is resolved at
 * composition time.
 */
internal object ComposableSingletonsAssistantVoiceResourcePickerSheetKt {
    // Label of the confirm capsule.
    internal val `lambda$_484293100`: @Composable BoxScope.() -> Unit = {
        Text(
            stringResource(R.string.common_confirm),
            modifier = Modifier.padding(horizontal = 14.dp),
            color = PrimaryBlue,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
