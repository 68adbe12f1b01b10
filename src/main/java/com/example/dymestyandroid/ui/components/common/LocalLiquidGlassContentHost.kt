package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.staticCompositionLocalOf
import com.kyant.backdrop.Backdrop

/**
 * 由外层内容容器提供的背板，供 [LiquidGlassSurface] 取用。未提供时为 null。
 */
val LocalLayerBackdrop = staticCompositionLocalOf<Backdrop?> { null }

/** The same composition local under the name some screens import; providing either sets both. */
@get:JvmName("localLayerBackdrop")
val localLayerBackdrop = LocalLayerBackdrop
