/*
 * Draws a rounded glass panel behind its content and picks one of two render paths. When an outer
 * container provides a backdrop through LocalLayerBackdrop and the device runs Android 13 or
 * later, it samples that backdrop live with vibrancy, blur and lens refraction, then paints a tint
 * rect over it. Otherwise it falls back to GlassContainer using a copy of HomeGlassStyle. Both
 * paths derive the fill alpha from clear, clampSurfaceAlpha and tintAlpha.
 */
package com.example.dymestyandroid.ui.components.common

import android.os.Build
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy

/**
 * liquidGlass 背板。
 *
 * [tintAlpha] 越高卡片越亮。
 * [clampSurfaceAlpha] 为 false 时使用更宽的上限（0.92 而非 0.88）。
 * [clear] 为 true 时几乎不画 tint，只靠折射与高光。
 * [blurRadius] 背板模糊半径；仅 Android 13+ 实时背板生效。
 * [borderColor] 非空时沿圆角描一圈该色的边框（如选中态）。
 */
@Composable
fun LiquidGlassSurface(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    tint: Color = HomeLiquidGlassParams.defaultTint,
    tintAlpha: Float = 0.62f,
    clear: Boolean = false,
    clampSurfaceAlpha: Boolean = true,
    blurRadius: Dp = HomeLiquidGlassParams.surfaceBlurRadius,
    borderColor: Color? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val modifier = if (borderColor != null) modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius)) else modifier
    val backdrop = LocalLayerBackdrop.current
    // 实时背板需要 Android 13+，否则退回 GlassContainer
    if (backdrop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // clear overrides both clamp modes; e.g. tintAlpha 0.95 becomes 0.88 when clamped or 0.92
        // when not, and 0.05 becomes 0.15 either way.
        val a = if (clear) 0.08f
         else if (clampSurfaceAlpha) tintAlpha.coerceIn(
            0.15f,
            0.88f,
        ) else tintAlpha.coerceIn(0.15f, 0.92f)
        // With propagateMinConstraints false, the Box's minimum constraints are not forced onto
        // the content, so it measures at its own size.
        Box(
            modifier = modifier.drawBackdrop(
                backdrop = backdrop,
                shape = { RoundedCornerShape(cornerRadius) },
                effects = {
                    vibrancy()
                    blur(blurRadius.toPx())
                    lens(
                        refractionHeight = HomeLiquidGlassParams.refractionHeight.toPx(),
                        refractionAmount = HomeLiquidGlassParams.refractionOffset.toPx(),
                        chromaticAberration = false,
                    )
                },
                onDrawSurface = {
                    // 在整层背板上铺一层 tint
                    drawRect(color = tint.copy(alpha = a))
                },
            ),
            propagateMinConstraints = false,
        ) {
            content()
        }
    } else {
        val a = when {
            clear -> 0.08f
            // Unlike the backdrop path, the clamped default below ignores tintAlpha and uses
            // HomeGlassStyle.backgroundAlpha, so tintAlpha only takes effect here when
            // clampSurfaceAlpha is false.
            !clampSurfaceAlpha -> tintAlpha.coerceIn(0.15f, 0.92f)
            else -> HomeGlassStyle.backgroundAlpha
        }
        // Here tint becomes the highlight color rather than a fill, and clear also drops the
        // shadow elevation to zero.
        GlassContainer(
            modifier = modifier,
            style = HomeGlassStyle.copy(
                cornerRadius = cornerRadius,
                backgroundAlpha = a,
                shadowElevation = if (clear) 0.dp else HomeGlassStyle.shadowElevation,
                tintColor = tint,
            ),
            content = content,
        )
    }
}
