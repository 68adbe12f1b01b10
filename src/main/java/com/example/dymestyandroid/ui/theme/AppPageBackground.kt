/*
 * Chooses page background colors and modifiers for light or dark mode and for the Classic or
 * Ambient style. The modifier helpers are member extensions, so callers must have
 * AppPageBackground in scope, for example through with(AppPageBackground), to call them on a
 * Modifier.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.sin

object AppPageBackground {
    @Composable
    fun solid(): Color = if (isSystemInDarkTheme()) BackgroundPrimaryDark else BackgroundPrimary

    @Composable
    fun Modifier.ambient(animated: Boolean = false): Modifier =
        appAmbientBackground(animated = animated)

    @Composable
    fun Modifier.classic(): Modifier = appClassicBackground()

    @Composable
    fun Modifier.styled(
        style: AppPageBackgroundStyle,
        animated: Boolean = false,
    ): Modifier =
        when (style) {
            AppPageBackgroundStyle.Classic -> appClassicBackground()
            AppPageBackgroundStyle.Ambient -> appAmbientBackground(animated = animated)
        }

    @Composable
    fun Content(
        style: AppPageBackgroundStyle = AppPageBackgroundStyle.Ambient,
        modifier: Modifier = Modifier,
        animated: Boolean = false,
    ) {
        // The caller's modifier is applied first, then the box fills the available size before the
        // background is drawn.
        Box(modifier.fillMaxSize().styled(style, animated = animated))
    }
}

/*
 * Paints full-page backgrounds behind content, either as one flat color or as a vertical gradient
 * under three soft radial glows chosen for light or dark theme. The ambient modifier keeps a
 * per-frame clock in composition state and passes the elapsed seconds to the draw function, which
 * moves each glow around its fixed center. A time of zero draws the glows still.
 */
/**
 * [Modifier] extensions for full-page backgrounds: a flat surface or layered gradients with soft glows.
 */
@Composable
fun Modifier.appClassicBackground(): Modifier {
    val bg = AppPageBackground.solid()
    return this.drawBehind { drawRect(color = bg) }
}

/**
 * Because produceState is keyed on animated, turning animation on restarts the clock from zero
 * seconds.
 */
@Composable
fun Modifier.appAmbientBackground(animated: Boolean = false): Modifier {
    val dark = isSystemInDarkTheme()
    // Seconds elapsed since the animation started, refreshed every frame.
    val timeSec by produceState(initialValue = 0f, key1 = animated) {
        // A still background keeps the time at zero, and the draw function reads zero as "do not
        // move the glows".
        if (!animated) {
            value = 0f
            return@produceState
        }
        // The loop ends only when the producer is cancelled, which happens when the modifier
        // leaves composition or animated changes.
        val start = System.nanoTime()
        while (true) {
            withFrameMillis { _ ->
                value = ((System.nanoTime() - start) / 1e9).toFloat()
            }
        }
    }
    return this.drawBehind {
        drawAppPageAmbientBackground(dark = dark, timeSec = timeSec)
    }
}

/** Glow layers: color, center (fraction of size), angular speeds and phase. */
private val lightBlobs =
    listOf(
        AmbientBlob(backgroundBlobA, 0.12f, 0.10f, 0.55f, 0.42f, 0.40f),
        AmbientBlob(backgroundBlobB, 0.92f, 0.36f, 0.48f, 0.61f, 1.70f),
        AmbientBlob(backgroundBlobC, 0.40f, 0.88f, 0.63f, 0.37f, 2.50f),
    )

private val darkBlobs =
    listOf(
        AmbientBlob(backgroundBlobADark, 0.12f, 0.10f, 0.55f, 0.42f, 0.40f),
        AmbientBlob(backgroundBlobBDark, 0.92f, 0.36f, 0.48f, 0.61f, 1.70f),
        AmbientBlob(backgroundBlobCDark, 0.40f, 0.88f, 0.63f, 0.37f, 2.50f),
    )

/**
 * Keeps a blob center just inside the page bounds.
 */
private fun clamp01ish(v: Float): Float = v.coerceIn(0.02f, 0.98f)

fun DrawScope.drawAppPageAmbientBackground(
    dark: Boolean,
    timeSec: Float,
) {
    val g0 = if (dark) backgroundGradientStartDark else backgroundGradientStart
    val g1 = if (dark) backgroundGradientEndDark else backgroundGradientEnd
    // The gradient is painted first, so the glows drawn afterwards blend on top of it.
    drawRect(
        brush = Brush.verticalGradient(listOf(g0, g1)),
    )
    val animate = timeSec > 0f
    val blobs = if (dark) darkBlobs else lightBlobs
    // Each glow spans a large share of the page width.
    val radius = size.width * BlobRadiusWidthFraction
    // With a radius of 0.475 of the width, a page 1000 pixels wide gives each glow a radius of 475
    // pixels.
    blobs.forEach { b ->
        val ax =
            if (animate) {
                // Blob A has an x of 0.12 and a jitter of 0.035, so it drifts between 0.085 and
                // 0.155 of the width.
                clamp01ish(
                    b.centerX + sin(b.wx * timeSec + b.phase) * BlobAnimJitter,
                )
            } else {
                b.centerX
            }
        // Cosine here and sine for x, each at its own speed, make the center loop around its base
        // point.
        val ay =
            if (animate) {
                clamp01ish(
                    b.centerY + cos(b.wy * timeSec + b.phase) * BlobAnimJitter,
                )
            } else {
                b.centerY
            }
        val cx = size.width * ax
        val cy = size.height * ay
        val c = Offset(cx, cy)
        // The color fades to fully transparent at the circle's edge, so the glow has no hard rim.
        drawCircle(
            brush =
                Brush.radialGradient(
                    colors = listOf(b.color, b.color.copy(alpha = 0f)),
                    center = c,
                    radius = radius,
                ),
            radius = radius,
            center = c,
        )
    }
}

/**
 * This is the largest drift of a glow center, as a fraction of the page size.
 */
private const val BlobAnimJitter = 0.035f
private const val BlobRadiusWidthFraction = 0.475f
