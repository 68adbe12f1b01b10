/*
 * Renders a rounded, translucent glass panel. The composable stacks up to four layers behind the
 * caller's content, all clipped to one rounded shape: an optional platform blur view, a tint fill,
 * a top highlight gradient and a border. Style sizes are converted from dp to pixels once per
 * composition and captured by the draw lambdas. Whether a layer backdrop is provided, together
 * with the SDK level, decides how the background alpha is split between the tint fill and the blur
 * view's frost. An outer modifier draws a drop shadow and then erases the shadow's interior.
 */
package com.example.dymestyandroid.ui.components.common

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A container that simulates frosted/translucent glass visuals.
 *
 * On Android 12+, when no layer backdrop is provided, it places a
 * [GlassBackdropLayout] blur behind the content; otherwise it relies on the
 * tint/gradient approximation only.
 *
 * Covers are pure tint/translucency: there is no decorative grain or dither.
 *
 * Drop shadows use [softGlassShadow]. Set [GlassStyle.shadowElevation] to
 * 0.dp to skip shadows entirely.
 */
@Composable
fun GlassContainer(
    modifier: Modifier = Modifier,
    style: GlassStyle = GlassStyle(),
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(style.cornerRadius)
    val density = LocalDensity.current
    // The pixel radius is truncated to an Int for the blur view.
    val blurRadiusPx = with(density) { style.blurRadius.toPx() }.toInt()
    val cornerRadiusPx = with(density) { style.cornerRadius.toPx() }
    val borderWidthPx = with(density) { style.borderWidth.toPx() }
    val tintColor = style.tintColor
    // Any non-null LocalLayerBackdrop value selects the backdrop mode, which turns off the
    // fallback blur.
    val kiCompatActive = LocalLayerBackdrop.current != null
    // Lightweight approximate blur — Android 12+ only
    val useFallbackBlur = !kiCompatActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val clampedBackgroundAlpha = style.backgroundAlpha.coerceIn(0f, 1f)
    // With a backdrop, an alpha of 0.3 is clamped to 0.18. With the fallback blur, 0.2 becomes 0.2
    // × 0.35 = 0.07, which is under the 0.08 cap. In the last branch, 0.05 is raised to 0.12.
    val blurTintAlpha = when {
        kiCompatActive -> clampedBackgroundAlpha.coerceIn(0.12f, 0.18f)
        style.useRawBackgroundAlpha && useFallbackBlur -> 0f
        style.useRawBackgroundAlpha -> clampedBackgroundAlpha
        useFallbackBlur -> (style.backgroundAlpha * 0.35f).coerceAtMost(0.08f)
        else -> style.backgroundAlpha.coerceAtLeast(0.12f)
    }
    // This mirrors blurTintAlpha. With raw alpha and the fallback blur, the whole alpha moves to
    // the frost and the tint is 0. With the fallback blur alone, 0.2 is clamped to 0.12 of frost
    // on top of 0.07 of tint.
    val frostAlpha = when {
        kiCompatActive -> 0f
        style.useRawBackgroundAlpha && useFallbackBlur -> clampedBackgroundAlpha
        style.useRawBackgroundAlpha -> 0f
        useFallbackBlur -> style.backgroundAlpha.coerceIn(0.04f, 0.12f)
        else -> 0f
    }

    // The shadow modifier comes before clip, so the shadow it draws past the bounds is not clipped
    // away.
    Box(
        modifier = modifier
            .softGlassShadow(style.shadowElevation, style.cornerRadius)
            .clip(shape),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true,
    ) {
        // As the first child, the blur view draws beneath the tint box.
        if (useFallbackBlur && style.blurRadius > 0.dp) {
            // The factory runs once. The update lambda runs again whenever the captured radius,
            // corner or frost values change.
            AndroidView(
                modifier = Modifier.matchParentSize(),
                factory = { context -> GlassBackdropLayout(context) },
                update = { layout ->
                    layout.applyStyle(
                        blurRadiusPx = blurRadiusPx,
                        cornerRadiusPx = cornerRadiusPx,
                        frostAlpha = frostAlpha,
                    )
                },
            )
        }

        Box(
            modifier = Modifier.drawBehind {
                // Base tint fill
                if (blurTintAlpha > 0f) {
                    // The fill is skipped entirely when the alpha works out to zero.
                    drawRoundRect(
                        color = tintColor.copy(alpha = blurTintAlpha),
                        cornerRadius = CornerRadius(cornerRadiusPx),
                        size = size,
                    )
                }
                // Top highlight — subtle light reflection along the top edge
                if (style.highlightEnabled) {
                    // The gradient reaches full transparency at half height, so the lower half
                    // gets no highlight.
                    drawRoundRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                tintColor.copy(alpha = 0.22f),
                                tintColor.copy(alpha = 0.06f),
                                tintColor.copy(alpha = 0f),
                            ),
                            startY = 0f,
                            endY = size.height * 0.5f,
                        ),
                        cornerRadius = CornerRadius(cornerRadiusPx),
                        size = size,
                    )
                }
                // Edge border
                if (style.borderAlpha > 0f && borderWidthPx > 0f) {
                    // A stroke is centred on the shape's edge, so the clip cuts off its outer
                    // half.
                    drawRoundRect(
                        color = tintColor.copy(alpha = style.borderAlpha),
                        cornerRadius = CornerRadius(cornerRadiusPx),
                        size = size,
                        style = Stroke(width = borderWidthPx),
                    )
                }
            },
        ) {
            // The content draws above every drawBehind layer.
            content()
        }
    }
}

/**
 * Draws a soft drop shadow around the rounded shape, then clears the shape's
 * interior so only the outer shadow remains.
 */
private fun Modifier.softGlassShadow(
    elevation: Dp,
    cornerRadius: Dp,
): Modifier {
    // A zero or negative elevation adds no draw step at all.
    if (elevation <= 0.dp) return this
    return this.drawWithCache {
        val elevationPx = elevation.toPx().coerceAtLeast(1f)
        val radiusPx = cornerRadius.toPx()
        // The offscreen layer extends twice the elevation past each side. At 4px it extends 8px,
        // so the blurred shadow is not cut off at the layer's bounds.
        val bleedPx = elevationPx * 2f
        onDrawBehind {
            // The white body is erased later. At 10px elevation, the shadow blur radius is 8.5px
            // and it is offset 2.2px downward.
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.WHITE
                setShadowLayer(
                    /* radius = */ elevationPx * 0.85f,
                    /* dx = */ 0f,
                    /* dy = */ elevationPx * 0.22f,
                    /* shadowColor = */ Color.Black.copy(alpha = 0.10f).toArgb(),
                )
            }
            val canvas = drawContext.canvas.nativeCanvas
            // Drawing into a separate layer means the CLEAR below erases only this layer's pixels,
            // not what lies under the panel.
            val saveCount = canvas.saveLayer(
                -bleedPx,
                -bleedPx,
                size.width + bleedPx,
                size.height + bleedPx,
                null,
            )
            canvas.drawRoundRect(0f, 0f, size.width, size.height, radiusPx, radiusPx, paint)
            val clearPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            // Clearing the interior leaves only the shadow outside the shape, so the glass stays
            // translucent.
            canvas.drawRoundRect(0f, 0f, size.width, size.height, radiusPx, radiusPx, clearPaint)
            // Restoring composites the shadow-only layer onto the canvas.
            canvas.restoreToCount(saveCount)
        }
    }
}
