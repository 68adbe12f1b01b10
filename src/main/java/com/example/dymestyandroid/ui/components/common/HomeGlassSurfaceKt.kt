/*
 * Gives the home screen its glass container by calling LiquidGlassSurface with one fixed corner
 * radius and passing the caller's modifier and content through unchanged.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Kept apart from HomeGlassStyle's 20dp, so changing one leaves the other as it is.
 */
private val HomeGlassSurfaceCornerRadius: Dp = 20.dp

/**
 * 首页玻璃表面：以 [HomeGlassSurfaceCornerRadius] 为圆角的 [LiquidGlassSurface]，其余参数取默认值。
 */
@Composable
internal fun HomeGlassSurface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    LiquidGlassSurface(
        modifier = modifier,
        cornerRadius = HomeGlassSurfaceCornerRadius,
        content = content,
    )
}
