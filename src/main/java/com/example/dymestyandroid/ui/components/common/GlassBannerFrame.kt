/*
 * Wraps content in a Box clipped to a rounded rectangle and paints a white gradient stroke around
 * its edge after the content is drawn. Dp values are converted to pixels once per composition with
 * the current density, and the draw lambda captures them.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared container painting the uniform gradient glass-highlight border and
 * rounded clip.
 */
@Composable
fun GlassBannerFrame(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 15.dp,
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    val borderWidthPx = with(density) { borderWidth.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .drawWithContent {
                // Drawing the content first puts the border on top of it.
                drawContent()
                // With no start or end given, the gradient runs from the top-left corner to the
                // bottom-right. It is bright at one end, nearly clear in the middle and half
                // bright at the other.
                val highlight = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.85f),
                        Color.White.copy(alpha = 0.05f),
                        Color.White.copy(alpha = 0.4f),
                    ),
                )
                // The stroke is centred on the bounds and the earlier clip trims its outer half,
                // so about half of borderWidth shows inside the edge.
                drawRoundRect(
                    brush = highlight,
                    size = size,
                    cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                    style = Stroke(width = borderWidthPx),
                )
            },
        content = content,
    )
}
