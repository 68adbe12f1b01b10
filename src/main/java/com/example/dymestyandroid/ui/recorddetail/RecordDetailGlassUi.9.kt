/*
 * Supplies the chrome for a record detail screen: a glass backdrop that fades to transparent along
 * one edge, plus animated wrappers for the top and bottom bars. The backdrop draws
 * LiquidGlassSurface into an offscreen layer, then masks its alpha with a vertical gradient. Both
 * wrappers use the same 300ms FastOutSlowIn slide, fade and scale, and differ only in slide
 * direction. Callers toggle visible to run the enter or exit transition.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface

/**
 * Default height of the fade band, converted to pixels at composition time.
 */
private val DetailChromeFadeHeight = 28.dp

/**
 * 顶栏/底栏背后的玻璃底板：在 fadeEdge 一侧用 DstIn 遮罩渐隐到透明。
 */
@Composable
fun DetailChromeGlassBackdrop(
    fadeEdge: DetailChromeFadeEdge,
    modifier: Modifier = Modifier,
    fadeHeight: Dp = DetailChromeFadeHeight,
) {
    // Converted with the current density so the draw lambda can work in pixels.
    val fadeHeightPx = with(LocalDensity.current) { fadeHeight.toPx() }
    LiquidGlassSurface(
        modifier = modifier
            // 离屏合成，让 DstIn 只作用于本层内容
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                val height = size.height
                // With zero height or zero fade the mask is skipped, so the glass draws unfaded
                // and no division by zero occurs.
                if (height > 0f && fadeHeightPx > 0f) {
                    // Example: 28dp at density 2 is 56px, so a 200px bar gives 0.28; an 80px bar
                    // gives 0.7, which is capped to 0.5, limiting the fade to half the bar.
                    val fraction = (fadeHeightPx / height).coerceIn(0f, 0.5f)
                    val brush = when (fadeEdge) {
                        DetailChromeFadeEdge.Bottom -> Brush.verticalGradient(
                            0f to Color.White,
                            1f - fraction to Color.White,
                            1f to Color.Transparent,
                        )
                        DetailChromeFadeEdge.Top -> Brush.verticalGradient(
                            0f to Color.Transparent,
                            fraction to Color.White,
                            1f to Color.White,
                        )
                    }
                    // DstIn keeps the already-drawn glass only where the brush is opaque, so white
                    // stops keep it and transparent stops erase it.
                    drawRect(brush = brush, blendMode = BlendMode.DstIn)
                }
            },
        cornerRadius = 0.dp,
        isBackdrop = true,
    ) {}
}

/**
 * 顶栏的入场/退场：从上方滑入 + 淡入，300ms FastOutSlowIn 缓入缓出。
 */
@Composable
fun DetailAnimatedTopChrome(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The offset -it starts the bar one full height above its place, and scaling starts at 0.95.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(tween(300, easing = FastOutSlowInEasing)) { -it } +
            fadeIn(tween(300, easing = FastOutSlowInEasing)) +
            scaleIn(tween(300, easing = FastOutSlowInEasing), 0.95f),
        exit = slideOutVertically(tween(300, easing = FastOutSlowInEasing)) { -it } +
            fadeOut(tween(300, easing = FastOutSlowInEasing)) +
            scaleOut(tween(300, easing = FastOutSlowInEasing), 0.95f),
    ) { content() }
}

/**
 * 底栏的入场/退场：从下方滑入 + 淡入，300ms FastOutSlowIn 缓入缓出。
 */
@Composable
fun DetailAnimatedBottomChrome(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The offset it starts the bar one full height below its place.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(tween(300, easing = FastOutSlowInEasing)) { it } +
            fadeIn(tween(300, easing = FastOutSlowInEasing)) +
            scaleIn(tween(300, easing = FastOutSlowInEasing), 0.95f),
        exit = slideOutVertically(tween(300, easing = FastOutSlowInEasing)) { it } +
            fadeOut(tween(300, easing = FastOutSlowInEasing)) +
            scaleOut(tween(300, easing = FastOutSlowInEasing), 0.95f),
    ) { content() }
}
