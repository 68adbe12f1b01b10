/*
 * Wraps content in a pill-shaped liquid glass surface of fixed height, passing tint, alpha and
 * clear settings through to LiquidGlassSurface and centering the content inside it.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GlassCapsule(
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    /** Defaults to half the height, which rounds both ends fully. */
    cornerRadius: Dp = height / 2,
    tint: Color = HomeLiquidGlassParams.defaultTint,
    tintAlpha: Float = 0.62f,
    clear: Boolean = false,
    clampSurfaceAlpha: Boolean = true,
    fillContent: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    // Using half the height as the corner radius rounds the ends fully: the default 36dp height
    // gives an 18dp radius, so both sides are semicircles.
    LiquidGlassSurface(
        modifier = modifier.height(height),
        cornerRadius = cornerRadius,
        tint = tint,
        tintAlpha = tintAlpha,
        clear = clear,
        clampSurfaceAlpha = clampSurfaceAlpha
    ) {
        // The call chain binds only to the else branch, so with fillContent false the box fills
        // the height but takes its width from the content.
        Box(
            modifier = if (fillContent) Modifier.fillMaxSize() else Modifier
                .fillMaxHeight()
                .wrapContentWidth(),
            contentAlignment = Alignment.Center,
            content = content
        )
    }
}
