/*
 * Draws a round playback control for the record detail screen: the progress value is clamped to
 * 0..1, drawn as a clockwise arc starting at the top, and a play or pause image is laid over it.
 * The playing flag, the progress fraction and the enabled state only change what is drawn. Clicks
 * reach the caller's onClick through DetailGlassCircleButton.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.TextPrimary

// Playback button: a glass circle with a progress arc and a play or pause image.
@Composable
internal fun DetailPlaybackProgressButton(
    playing: Boolean,
    progressFraction: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    enabled: Boolean = true,
) {
    // Non-finite progress is treated as no progress.
    val fraction = progressFraction
        .takeIf { it.isFinite() }
        ?.coerceIn(0f, 1f)
        ?: 0f
    // The caller's modifier, size and enabled flag go to the wrapper, and the arc and image are
    // passed as its content.
    DetailGlassCircleButton(
        onClick = onClick,
        modifier = modifier,
        size = size,
        enabled = enabled,
    ) {
        // The Box stacks the Canvas and the Image so the image is centred over the ring.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // A fraction at or below 0.002 draws nothing, since 0.002 × 360 = 0.72 degrees
                // would show only as a dot from the round caps.
                if (fraction <= 0.002f) return@Canvas

                // At density 2, the 2dp stroke is 4px, so the inset is 2 + 1 = 3px.
                val strokeWidth = 2.dp.toPx()
                // Inset so the whole stroke stays inside the canvas bounds.
                val inset = strokeWidth / 2f + 0.5.dp.toPx()
                // A start angle of -90 is the top of the circle, so a fraction of 0.25 sweeps 90
                // degrees to the right-hand side. With a 40dp button at density 1, the arc box is
                // 40 - 2 × 1.5 = 37px wide.
                drawArc(
                    color = TextPrimary.copy(alpha = 0.88f),
                    startAngle = -90f,
                    sweepAngle = fraction * 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(
                        width = this.size.width - inset * 2f,
                        height = this.size.height - inset * 2f,
                    ),
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round,
                    ),
                )
            }
            // The icon alone is dimmed to 0.35 alpha when disabled, and the arc keeps its colour.
            // The play image is shifted 2dp to the right, while the stop image stays centred.
            Image(
                painter = painterResource(
                    if (playing) R.drawable.stop else R.drawable.start_button,
                ),
                contentDescription = if (playing) "Pause" else "Play",
                modifier = Modifier
                    .size(16.dp)
                    .then(
                        if (playing) Modifier else Modifier.offset(x = 2.dp),
                    )
                    .alpha(if (enabled) 1f else 0.35f),
            )
        }
    }
}
