/*
 * Draws content on a rounded liquid glass surface and, when selected is true, lays a highlight
 * beneath that content.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.glassSelectedHighlight

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 20.dp,
    tint: Color = HomeLiquidGlassParams.defaultTint,
    tintAlpha: Float = 0.62f,
    selected: Boolean = false,
    preferFallback: Boolean = false,
    content: @Composable BoxScope.() -> Unit
) {
    // The selection state is handled here rather than by the surface, which receives only the
    // modifier, radius and tint settings.
    LiquidGlassSurface(
        modifier = modifier,
        cornerRadius = cornerRadius,
        tint = tint,
        tintAlpha = tintAlpha
    ) {
        // The highlight is drawn before content so it sits under it; matchParentSize keeps it out
        // of the card's measured size, and clipping with cornerRadius matches the surface's
        // corners.
        if (selected) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(glassSelectedHighlight)
            )
        }
        content()
    }
}
