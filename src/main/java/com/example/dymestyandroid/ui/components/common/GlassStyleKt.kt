package com.example.dymestyandroid.ui.components.common

import androidx.compose.ui.unit.dp

/** 首页玻璃样式；模糊半径见 [HomeLiquidGlassParams.surfaceBlurRadius]。 */
internal val HomeGlassStyle = GlassStyle(
    blurRadius = HomeLiquidGlassParams.surfaceBlurRadius,
    cornerRadius = 20.dp,
    backgroundAlpha = 0.88f,
    borderAlpha = 0.4f,
    highlightEnabled = true,
    shadowElevation = 8.dp,
    tintColor = HomeLiquidGlassParams.defaultTint,
    useRawBackgroundAlpha = false,
)
