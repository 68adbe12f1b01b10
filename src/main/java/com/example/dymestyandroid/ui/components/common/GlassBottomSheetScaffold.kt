/*
 * Shows a bottom sheet over a dimming scrim that slides up and fades in when it first appears, and
 * dismisses through a tap on the scrim or Back. The public entry passes the sheet body to
 * GlassOverlay and composes the same body in place when that call returns false, so both paths
 * share one set of parameters. Inside the body, a one-shot visibility flag drives both animations.
 * The panel's glass surface is recorded into a layer backdrop, which is also provided to the
 * content through LocalLayerBackdrop.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

import kotlin.math.roundToInt

/**
 * Liquid Glass bottom sheet frame: dismissable scrim + glass panel (layer backdrop).
 * Rendered through [GlassOverlay] when an overlay host is available, otherwise inline.
 *
 * Glass 底部弹窗外壳：可点击关闭的遮罩 + 玻璃底板（layer backdrop）。
 *
 * @param onDismiss Called when the scrim or Back dismisses the sheet. / 遮罩或返回键关闭弹窗时回调
 * @param cornerRadius Corner radius of the glass panel. / 玻璃面板圆角半径
 * @param scrimColor Color of the scrim behind the sheet. / 弹窗背后遮罩的颜色
 * @param horizontalPadding Horizontal padding around the panel. / 面板的水平外边距
 * @param bottomPadding Bottom padding below the panel. / 面板的底部外边距
 * @param content Sheet content, laid out in a column. / 弹窗内容，按列排布
 */
@Composable
fun GlassBottomSheetScaffold(
    onDismiss: () -> Unit,
    cornerRadius: Dp = 28.dp,
    scrimColor: Color = GlassDialogScrimColor,
    horizontalPadding: Dp = 0.dp,
    bottomPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fall back to rendering in place when the overlay host does not take the sheet.
    if (!GlassOverlay { _ ->
            GlassBottomSheetBody(
                onDismissRequest = onDismiss,
                cornerRadius = cornerRadius,
                scrimColor = scrimColor,
                horizontalPadding = horizontalPadding,
                bottomPadding = bottomPadding,
                content = content,
            )
        }
    ) {
        GlassBottomSheetBody(
            onDismissRequest = onDismiss,
            cornerRadius = cornerRadius,
            scrimColor = scrimColor,
            horizontalPadding = horizontalPadding,
            bottomPadding = bottomPadding,
            content = content,
        )
    }
}

/**
 * Builds the scrim and panel; it never removes itself, so the caller must stop composing it once
 * onDismissRequest fires.
 */
@Composable
private fun GlassBottomSheetBody(
    onDismissRequest: () -> Unit,
    cornerRadius: Dp,
    scrimColor: Color,
    horizontalPadding: Dp,
    bottomPadding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Always enabled while composed, so Back goes to onDismissRequest instead of the default back
    // handling.
    BackHandler(enabled = true) { onDismissRequest() }

    // Starts false so the first frame draws the sheet shifted down with a clear scrim; without
    // this there is no entry animation.
    var showSheet by remember { mutableStateOf(false) }
    // Runs once after the first composition and starts both animations. Nothing sets the flag back
    // to false, so there is no exit animation.
    LaunchedEffect(Unit) { showSheet = true }

    // Recomputed from the current density on each composition, for example 48dp at density 2.75
    // gives 132f pixels, animated down to 0 over 220 ms.
    val offsetPx = with(LocalDensity.current) { 48.dp.toPx() }
    val sheetOffsetY by animateFloatAsState(
        targetValue = if (showSheet) 0f else offsetPx,
        animationSpec = tween(220),
        label = "glassSheetSlide",
    )
    // Scales the scrim's own alpha rather than replacing it, so a scrim alpha of 0.4 at an
    // animated value of 0.5 draws at 0.2.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (showSheet) 1f else 0f,
        animationSpec = tween(220),
        label = "glassSheetScrim",
    )

    val sheetBackdrop = rememberLayerBackdrop { drawContent() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Tapping anywhere outside the panel dismisses, with no ripple because indication is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(scrimColor.copy(alpha = scrimColor.alpha * scrimAlpha))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismissRequest,
                ),
        )

        // The insets and padding are applied before the offset, so the slide moves the already
        // padded panel. The offset lambda reads the animated value at placement, so each frame
        // re-places the panel without recomposing it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = horizontalPadding)
                .padding(bottom = bottomPadding)
                .offset { IntOffset(x = 0, y = sheetOffsetY.roundToInt()) }
                // Swallows clicks so they do not reach the scrim.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // matchParentSize takes the size set by the content column without affecting
                // measurement, so the glass layer always covers exactly the content's area.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .layerBackdrop(sheetBackdrop),
                ) {
                    // The surface has empty content; it only supplies the rounded glass background
                    // behind the column.
                    LiquidGlassSurface(
                        modifier = Modifier.fillMaxSize(),
                        cornerRadius = cornerRadius,
                    ) {}
                }
                // Content is drawn after the glass layer, so it sits on top, and any descendant
                // reading LocalLayerBackdrop gets this panel's backdrop.
                CompositionLocalProvider(LocalLayerBackdrop provides sheetBackdrop) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                    ) {
                        content()
                    }
                }
            }
        }
    }
}
