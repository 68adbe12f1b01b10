/*
 * Draws the 60 dp play/stop button in two forms: a composable function that takes the playing flag
 * directly, and a class whose invoke reads it from a MutableState. Both dim the icon to half
 * opacity unless controls are enabled and no edit is in progress, and both keep the drawable's own
 * colors.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R

@Composable
internal fun PlayPauseIcon(
    playing: Boolean,
    controlsEnabled: Boolean,
    isEditing: Boolean
) {
    Icon(
        painter = painterResource(id = if (playing) R.drawable.stop_button else R.drawable.start_button),
        contentDescription = if (playing) "Pause" else "Play",
        modifier = Modifier
            .size(60.dp)
            .alpha(if (controlsEnabled && !isEditing) 1f else 0.5f),
        tint = Color.Unspecified
    )
}

internal class PlayPauseIcon(
    private val controlsEnabled: Boolean,
    private val isEditing: Boolean,
    private val playingUi: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading playingUi.value during composition makes the icon swap when that state changes,
        // while controlsEnabled and isEditing stay fixed for this instance.
        Icon(
            painter = painterResource(if (playingUi.value) R.drawable.stop_button else R.drawable.start_button),
            contentDescription = if (playingUi.value) "Pause" else "Play",
            modifier = Modifier
                .size(60.dp)
                .alpha(if (controlsEnabled && !isEditing) 1f else 0.5f),
            tint = Color.Unspecified,
        )
    }
}
