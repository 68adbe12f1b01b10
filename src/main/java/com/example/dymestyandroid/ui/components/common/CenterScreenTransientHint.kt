/*
 * Shows a trimmed message centered over the screen in a non-focusable popup on a dark glass
 * surface, and calls onDismiss once the duration has elapsed.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

@Composable
fun CenterScreenTransientHint(
    message: String?,
    onDismiss: () -> Unit,
    durationMs: Long = 5000L,
) {
    // Null, empty or whitespace-only messages render nothing and start no timer; for example, "
    // hi " is shown as "hi".
    val trimmed = message?.trim().orEmpty()
    if (trimmed.isEmpty()) return

    // Auto-dismiss after the given duration; restarts when the message changes.
    LaunchedEffect(trimmed) {
        // The key is the trimmed text, so a new message that differs only in surrounding
        // whitespace keeps the running countdown; leaving composition cancels the delay and skips
        // onDismiss.
        delay(durationMs)
        onDismiss()
    }

    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
    ) {
        LiquidGlassSurface(
            cornerRadius = 12.dp,
            tint = Color.Black,
        ) {
            // With softWrap off, text breaks only at explicit newlines, so maxLines limits those
            // lines and any line too wide ends in an ellipsis.
            Text(
                text = trimmed,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 5,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}
