/*
 * Central constants for home-screen liquid glass, plus two helpers that derive overlay colors from
 * them. surfaceOverlayColor bounds the tint alpha according to the clamp flag and applies it to
 * the default tint, while opaqueSurfaceColorForMaterialOverlay ignores every alpha setting.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 首页液态玻璃参数。 */
internal object HomeLiquidGlassParams {
    /** 表面模糊半径（dp）。 */
    val surfaceBlurRadius: Dp = 8.dp

    /** 首页玻璃圆角（dp），与 HomeGlassStyle 相同。 */
    val cornerRadius: Dp = 20.dp

    /** LiquidGlassView 的背板模糊半径（像素）。 */
    const val blurRadius = 20f

    /** 为 true 时叠色透明度限制在 [clampedAlphaMin]~[clampedAlphaMax]，否则仅受 [unclampedAlphaMax] 限制。 */
    const val clampSurfaceAlpha: Boolean = true

    /** clampedAlpha 分支下叠色透明度区间。 */
    const val clampedAlphaMin = 0.15f
    const val clampedAlphaMax = 0.88f

    /** unclamped 分支叠色上限。 */
    const val unclampedAlphaMax = 0.92f

    /** tint 基础透明度。 */
    const val tintAlpha = 0.62f

    /** clear 透明度。 */
    const val clearAlpha = 0.08f

    /** 默认叠色色值。 */
    val defaultTint: Color = Color.White

    /** 厚边缘镜头的边缘幅度（dp），首页默认 12dp。 */
    val refractionHeight: Dp = 12.dp

    /** 厚边缘镜头的最大偏移（dp），首页默认 40dp。 */
    val refractionOffset: Dp = 40.dp

    /** 色散开关，false 为关闭色散。 */
    const val chromaticAberration = false

    /** 色散强度。 */
    const val dispersion = 0.45f

    fun surfaceOverlayColor(): Color {
        val alpha = if (clampSurfaceAlpha) {
            // Since 0.62 lies inside 0.15..0.88 it stays 0.62, giving white at 0.62 alpha;
            // coerceIn throws if the minimum exceeds the maximum.
            tintAlpha.coerceIn(clampedAlphaMin, clampedAlphaMax)
        } else {
            // For example, a tintAlpha of 0.95 would become 0.92 here.
            tintAlpha.coerceAtMost(unclampedAlphaMax)
        }
        return defaultTint.copy(alpha = alpha)
    }

    /**
     * Always fully opaque.
     */
    fun opaqueSurfaceColorForMaterialOverlay(): Color = defaultTint.copy(alpha = 1f)
}
