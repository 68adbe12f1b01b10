/*
 * Bundles a glass surface's visual settings as an immutable value with defaults, so variants name
 * only the fields they change.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * As a data class, copy(...) derives variants, and styles with equal fields compare equal.
 */
data class GlassStyle(
    val blurRadius: Dp = 24.dp,
    val cornerRadius: Dp = 22.dp,
    /** 背景透明度：越大越不透明。 */
    val backgroundAlpha: Float = 0.18f,
    val borderAlpha: Float = 0.35f,
    val borderWidth: Dp = 1.dp,
    val highlightEnabled: Boolean = true,
    val shadowElevation: Dp = 12.dp,
    val tintColor: Color = HomeLiquidGlassParams.defaultTint,
    /**
     * 为 true 时，[backgroundAlpha] 直接作为 tint 色的 alpha，不经过 [HomeLiquidGlassParams.clampSurfaceAlpha]。
     */
    val useRawBackgroundAlpha: Boolean = false,
    val saturationBoost: Float = 1.1f,
    val distortionEnabled: Boolean = false,
)
