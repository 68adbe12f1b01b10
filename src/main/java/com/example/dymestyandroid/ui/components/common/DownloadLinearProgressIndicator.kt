/*
 * The thin bar that shows download and upload progress: Material's determinate linear indicator
 * with rounded ends, drawn as one continuous track (no gap between fill and track, no stop dot).
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.theme.primaryBlue

/**
 * @param progress read at draw time; 0f is empty and 1f is full.
 */
@Composable
fun DownloadLinearProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = primaryBlue,
    trackColor: Color = dividerColor,
) {
    LinearProgressIndicator(
        progress = progress,
        modifier = modifier,
        color = color,
        trackColor = trackColor,
        strokeCap = StrokeCap.Round,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}
