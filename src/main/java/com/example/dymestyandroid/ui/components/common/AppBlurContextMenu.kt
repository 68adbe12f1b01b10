/*
 * Shows a list of text items beside an on-screen anchor, over a dimming scrim that closes the menu
 * on tap or back press. AppBlurContextMenu first passes the body to GlassOverlay. Only when
 * GlassOverlay returns false does it host the same body in a full-screen, undimmed Dialog that
 * records its own backdrop layer. rememberAnchorBoundsInWindow supplies the anchor's bounds: its
 * modifier goes on the anchor and its state comes back in as anchorBounds.
 */
package com.example.dymestyandroid.ui.components.common

import android.graphics.drawable.ColorDrawable
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.example.dymestyandroid.ui.theme.DividerLight
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlin.math.roundToInt

/**
 * The caller owns the open state and must set expanded to false in onDismissRequest, because
 * nothing here changes it.
 */
@Composable
fun AppBlurContextMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<String>,
    onItemClick: (Int) -> Unit,
    anchorBounds: Rect,
    anchorContent: (@Composable () -> Unit)? = null,
    /** 作为 expandHighlightMirrorRightEdge 的默认值 */
    expandHighlightToFullWidth: Boolean = false,
    /** 为 true 时，锚点高亮区域从右缘镜像位置铺到锚点右缘。 */
    expandHighlightMirrorRightEdge: Boolean = expandHighlightToFullWidth,
    /** 菜单在视口内水平居中。 */
    centerMenuHorizontally: Boolean = false,
    /** 镜像高亮区域的圆角半径。*/
    highlightCornerRadius: Dp = 16.dp,
) {
    // While the menu is closed or has no items, nothing is composed, not even the back handler.
    if (!expanded || items.isEmpty()) return

    // The body gets useLocalDialogBackdrop = false here and true in the Dialog, so only the Dialog
    // path creates a backdrop layer of its own.
    if (!GlassOverlay {
            AppBlurContextMenuBody(
                onDismissRequest, items, onItemClick, anchorBounds,
                anchorContent, expandHighlightMirrorRightEdge, centerMenuHorizontally, highlightCornerRadius, useLocalDialogBackdrop = false,
            )
        }
    ) {
        // 没有可用的玻璃浮层宿主时，退回到全屏透明 Dialog
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            val view = LocalView.current
            DisposableEffect(Unit) {
                val window = (view.parent as? DialogWindowProvider)?.window
                if (window != null) {
                    // Clearing the background and the dim, and matching the parent in both
                    // dimensions, lets the body's scrim and pixel offsets cover the whole screen
                    // instead of a centered dialog box.
                    window.setBackgroundDrawable(ColorDrawable(0))
                    window.setDimAmount(0f)
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                    window.setLayout(-1, -1)
                }
                onDispose { }
            }
            AppBlurContextMenuBody(
                onDismissRequest, items, onItemClick, anchorBounds,
                anchorContent, expandHighlightMirrorRightEdge, centerMenuHorizontally, highlightCornerRadius, useLocalDialogBackdrop = true,
            )
        }
    }
}

/**
 * This is the shared body for both hosts: a scrim, an undimmed copy of the anchor and the menu
 * surface, all placed by pixel offsets inside the BoxWithConstraints viewport.
 */
@Composable
private fun AppBlurContextMenuBody(
    onDismissRequest: () -> Unit,
    items: List<String>,
    onItemClick: (Int) -> Unit,
    anchorBoundsInWindow: Rect,
    anchorContent: (@Composable () -> Unit)?,
    expandHighlightMirrorRightEdge: Boolean,
    centerMenuHorizontally: Boolean,
    highlightCornerRadius: Dp,
    useLocalDialogBackdrop: Boolean,
) {
    // A back press dismisses the menu in both hosts, including the GlassOverlay path.
    BackHandler(enabled = true) { onDismissRequest() }

    // visible starts false and becomes true after the first composition. Each opening therefore
    // animates the scale from 0.92 to 1 and the scrim alpha from 0 to 0.35 over 180 ms.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    val menuScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.92f,
        animationSpec = tween(180),
        label = "blurMenuScale",
    )
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 0.35f else 0f,
        animationSpec = tween(180),
        label = "blurMenuScrim",
    )

    val view = LocalView.current
    val density = LocalDensity.current
    // Subtracting this view's on-screen position from the window bounds gives anchorX and anchorY
    // relative to the view.
    val location = IntArray(2).also(view::getLocationOnScreen)
    val safeMarginPx = with(density) { 12.dp.toPx() }
    val anchorX = anchorBoundsInWindow.left - location[0].toFloat()
    val anchorY = anchorBoundsInWindow.top - location[1].toFloat()
    // Clamping at zero turns a reversed or empty Rect, such as Rect.Zero before layout, into a
    // zero size, which later skips the anchor copy.
    val anchorWidth = (anchorBoundsInWindow.right - anchorBoundsInWindow.left).coerceAtLeast(0f)
    val anchorHeight = (anchorBoundsInWindow.bottom - anchorBoundsInWindow.top).coerceAtLeast(0f)

    // 菜单默认与锚点右缘对齐
    val anchorRightPx = anchorX + anchorWidth

    val overlayBackdrop = if (useLocalDialogBackdrop) rememberLayerBackdrop { drawContent() } else null

    @Composable
    fun Content() {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val viewportHeight = constraints.maxHeight.toFloat()
            val viewportWidth = constraints.maxWidth.toFloat()
            val maxContentWidth =
                (viewportWidth - safeMarginPx * 2f).coerceAtLeast(0f)
            val popupGapPx = with(density) { 6.dp.toPx() }
            // 高度按 40dp/项估算
            val menuWidth = with(density) { 140.dp.toPx() }.coerceAtMost(maxContentWidth)
            // This is only an estimate for choosing above or below; the real height comes from the
            // rows.
            val menuHeightEstimate = with(density) { 40.dp.toPx() } * items.size

            // 默认显示在锚点下方；下方放不下且上方空间更大时显示在锚点上方
            val faceDownY = anchorY + anchorHeight + popupGapPx
            val spaceBelow = viewportHeight - (anchorY + anchorHeight) - popupGapPx
            // Example at density 3 with a 2000px viewport, three items (estimate 360) and the
            // anchor at y 1800 with height 100. spaceBelow is 82, less than both 360 and 1800, so
            // menuY = 1800 − 18 − 360 = 1422, never less than the 36px margin. The middle branch
            // keeps the menu below whenever there is at least as much room below as above.
            val menuY = when {
                spaceBelow >= menuHeightEstimate -> faceDownY
                spaceBelow >= anchorY -> faceDownY // 实在塞不下，仍只显示底部保证贴锚点
                else -> (anchorY - popupGapPx - menuHeightEstimate).coerceAtLeast(safeMarginPx)
            }

            // 水平方向：居中，或以锚点右缘为基准并限制在安全边距内
            val menuX = if (centerMenuHorizontally) {
                ((viewportWidth - menuWidth) / 2f)
                    .coerceAtLeast(safeMarginPx)
            } else {
                (anchorRightPx - menuWidth).coerceIn(
                    safeMarginPx,
                    (viewportWidth - safeMarginPx - menuWidth).coerceAtLeast(safeMarginPx),
                )
            }

            // The mirror spans from viewportWidth minus the right edge up to the right edge,
            // leaving equal side margins. With a 1080px viewport and the right edge at 1000 it
            // spans 80..1000. With the right edge at 400 the left edge caps at 400, the width
            // becomes 0, and the plain copy is used instead.
            val clampedAnchorRightPx = anchorRightPx.coerceIn(0f, viewportWidth)
            val mirroredLeftPx = (viewportWidth - clampedAnchorRightPx).coerceAtLeast(0f)
                .coerceAtMost(clampedAnchorRightPx)
            val mirroredWidthPx = (clampedAnchorRightPx - mirroredLeftPx).coerceAtLeast(0f)
            val clampedAnchorY = anchorY.coerceIn(0f, viewportHeight)
            val clampedAnchorHeight = anchorHeight.coerceAtLeast(0f)

            // When overlayBackdrop exists, this Box's content (the scrim and the anchor copy) is
            // recorded into it. The menu surface is a sibling outside it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (overlayBackdrop != null) Modifier.layerBackdrop(overlayBackdrop) else Modifier),
            ) {
                // A tap that no clickable above catches dismisses the menu; indication = null
                // drops the ripple.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = scrimAlpha))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismissRequest,
                        ),
                )

                // The anchor is redrawn above the scrim so it stays undimmed. This needs
                // anchorContent and a nonzero anchor size.
                if (anchorContent != null && anchorWidth > 0f && anchorHeight > 0f) {
                    if (expandHighlightMirrorRightEdge && mirroredWidthPx > 0f) {
                        // The empty clickable on either copy takes taps on the anchor, so they do
                        // not reach the scrim and dismiss the menu.
                        Box(
                            modifier = Modifier
                                .offset {
                                    IntOffset(
                                        x = mirroredLeftPx.roundToInt(),
                                        y = clampedAnchorY.roundToInt(),
                                    )
                                }
                                .width(with(density) { mirroredWidthPx.toDp() })
                                .height(with(density) { clampedAnchorHeight.toDp() })
                                .clip(RoundedCornerShape(highlightCornerRadius))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {},
                                ),
                        ) {
                            anchorContent()
                        }
                    } else {
                        Box(
                            modifier = Modifier
                                .offset {
                                    IntOffset(
                                        x = anchorX.roundToInt(),
                                        y = anchorY.roundToInt(),
                                    )
                                }
                                .width(with(density) { anchorWidth.toDp() })
                                .height(with(density) { anchorHeight.toDp() })
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = {},
                                ),
                        ) {
                            anchorContent()
                        }
                    }
                }
            }

            // The surface is drawn after the Box, so it sits on top. Its empty clickable keeps
            // taps on padding or dividers from falling through to the scrim.
            HomeGlassSurface(
                modifier = Modifier
                    .offset { IntOffset(menuX.roundToInt(), menuY.roundToInt()) }
                    .scale(menuScale)
                    .width(with(density) { menuWidth.toDp() })
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            ) {
                Column {
                    items.forEachIndexed { index, label ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The selection is reported before the dismiss request, so the
                                    // caller sees the choice while the menu is still composed.
                                    onItemClick(index)
                                    onDismissRequest()
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                text = label,
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                            )
                        }
                        if (index < items.lastIndex) {
                            HorizontalDivider(
                                thickness = 0.5.dp,
                                color = DividerLight,
                            )
                        }
                    }
                }
            }
        }
    }

    // In the Dialog path the local layer is provided as LocalLayerBackdrop to everything inside
    // Content.
    if (overlayBackdrop != null) {
        CompositionLocalProvider(LocalLayerBackdrop provides overlayBackdrop) {
            Content()
        }
    } else {
        Content()
    }
}

/**
 * Pairs a Rect state with a modifier that writes the window bounds of its layout into that state
 * each time it is positioned. The state holds Rect.Zero until the first layout.
 */
@Composable
fun rememberAnchorBoundsInWindow(): Pair<MutableState<Rect>, Modifier> {
    val bounds = remember { mutableStateOf(Rect.Zero) }
    val modifier = Modifier.onGloballyPositioned { bounds.value = it.boundsInWindow() }
    return bounds to modifier
}
