/*
 * Shows a menu over a full-screen GlassOverlay, positioned next to an anchor, and closes it on a
 * tap outside or on back. GlassAnchoredDropdownOverlay takes the anchor in window pixels and
 * converts it to local coordinates using the overlay's own window position, which is captured
 * during positioning. A custom Layout then measures the menu under computed width and height
 * limits and places it above or below the anchor. GlassLanguageDropdownOverlay keeps the menu's
 * last measured size in state, so its first placement uses the anchor edges alone and later
 * recompositions correct any overflow. In both, a LiquidGlassSurface with an empty click handler
 * absorbs taps so that only outside taps dismiss.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 自绘锚点菜单：全屏点击关闭 + 锚定定位。
 *
 * @param anchorOffset 锚点在窗口中的位置（positionInWindow，像素）
 * @param anchorSize 锚点尺寸（像素）
 * @param preferBelow 为 true 时尽量将菜单放在锚点下方，仅在下方不足最小菜单高度且上方更宽裕时才翻到上方
 * @param preferAbove 为 true 时始终将菜单放在锚点上方
 */
@Composable
fun GlassAnchoredDropdownOverlay(
    expanded: Boolean,
    anchorOffset: IntOffset,
    anchorSize: IntSize,
    onDismissRequest: () -> Unit,
    minWidth: Dp = 112.dp,
    maxWidth: Dp = 280.dp,
    maxHeight: Dp = Dp.Unspecified,
    cornerRadius: Dp = 16.dp,
    gap: Dp = 0.dp,
    horizontalMargin: Dp = 12.dp,
    verticalMargin: Dp = 16.dp,
    matchAnchorWidth: Boolean = true,
    alignToAnchorEnd: Boolean = false,
    preferBelow: Boolean = false,
    preferAbove: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early composes nothing while collapsed, so the overlay and its back handler exist
    // only while expanded.
    if (!expanded) return
    val density = LocalDensity.current
    val gapPx = with(density) { gap.roundToPx() }
    val verticalMarginPx = with(density) { verticalMargin.roundToPx() }
    val horizontalMarginPx = with(density) { horizontalMargin.roundToPx() }
    val minWidthPx = with(density) { minWidth.roundToPx() }
    val maxWidthPx = with(density) { maxWidth.roundToPx() }
    // An unspecified cap becomes Int.MAX_VALUE, so it never wins the later minOf.
    val maxHeightPx =
        if (maxHeight == Dp.Unspecified) Int.MAX_VALUE else with(density) { maxHeight.roundToPx() }
    // Floor height for the space given to either side, even when that side has less room.
    val minimumMenuHeightPx = with(density) { 80.dp.roundToPx() }
    val preferBelowComfortPx = with(density) { 160.dp.roundToPx() }

    GlassOverlay { _ ->
        BackHandler(enabled = true) { onDismissRequest() }
        // Written from onGloballyPositioned and read during measurement, so a change triggers a
        // relayout; until the first report it is zero and the anchor is treated as already local.
        val hostWindowOffset = remember { mutableStateOf(IntOffset.Zero) }
        Layout(
            modifier =
                Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { c: LayoutCoordinates ->
                        val p = c.positionInWindow()
                        val hostOffset = IntOffset(p.x.toInt(), p.y.toInt())
                        // Writing only on change avoids invalidating layout on every positioning
                        // pass.
                        if (hostOffset != hostWindowOffset.value) {
                            hostWindowOffset.value = hostOffset
                        }
                    }.noRippleClick { onDismissRequest() },
            content = {
                LiquidGlassSurface(
                    modifier = Modifier.noRippleClick {},
                    cornerRadius = cornerRadius,
                ) {
                    // Without matchAnchorWidth, IntrinsicSize.Max sizes the column to its widest
                    // child within the measured range; verticalScroll lets content taller than
                    // allowedMaxHeight scroll.
                    Column(
                        modifier =
                            Modifier
                                .then(if (!matchAnchorWidth) Modifier.width(IntrinsicSize.Max) else Modifier)
                                .verticalScroll(rememberScrollState())
                                .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = content,
                    )
                }
            },
        ) { measurables, constraints ->
            val totalW = constraints.maxWidth
            // With fillMaxSize these bounds equal the overlay's own size.
            val totalH = constraints.maxHeight
            val anchorWindowX = anchorOffset.x
            val anchorWindowY = anchorOffset.y
            // 锚点为 positionInWindow，减去宿主在窗口中的位置后换算为相对布局原点 (0,0) 的坐标。
            val localLeft = anchorWindowX - hostWindowOffset.value.x
            val localTop = anchorWindowY - hostWindowOffset.value.y
            // 上/下翻转：以纵向可用高度为准。
            val yBelowTop = localTop + anchorSize.height + gapPx
            // Example at density 2.5: totalH 2000, localTop 1700, anchor height 100, gap 0, margin
            // 40 gives yBelowTop 1800, spaceBelow 160 and spaceAbove 1660.
            val spaceBelow = (totalH - yBelowTop - verticalMarginPx).coerceAtLeast(0)
            val localTopForFlip = localTop
            val spaceAbove = (localTopForFlip - gapPx - verticalMarginPx).coerceAtLeast(0)
            // preferAbove 时始终翻到上方；否则在下方空间不足（preferBelow 时以最小菜单高度为准，默认以 160dp 为准）且上方更宽裕时翻到上方
            val flipToAbove =
                preferAbove ||
                    if (preferBelow) {
                        // Continuing the example, 160 is below the 80dp floor (200px), so the menu
                        // flips; without preferBelow the 160dp threshold (400px) flips it as well.
                        spaceBelow < minimumMenuHeightPx && spaceAbove > spaceBelow
                    } else {
                        spaceBelow < preferBelowComfortPx && spaceAbove > spaceBelow
                    }
            // Raising each side to the floor means a cramped side still offers 80dp, and the
            // placement clamps below then keep the menu inside the margins.
            val availableBelow = max(spaceBelow, minimumMenuHeightPx)
            val availableAbove = max(spaceAbove, minimumMenuHeightPx)
            val targetHeightPx =
                if (flipToAbove) {
                    availableAbove
                } else {
                    availableBelow
                }
            val allowedMaxHeight =
                minOf(maxHeightPx, targetHeightPx, (totalH - verticalMarginPx * 2).coerceAtLeast(minimumMenuHeightPx))
            val probeWidth = anchorSize.width
            // The floor of 1 keeps Constraints valid when the margins exceed the width.
            val maxConstraintWidth = max((totalW - horizontalMarginPx * 2).coerceAtLeast(1), 1)
            val measuredMaxWidth =
                if (matchAnchorWidth) {
                    // Fixed width: the anchor width raised to minWidth, then capped by the screen;
                    // for example, a 200px anchor with 112dp at density 2.5 gives 280px.
                    max(probeWidth, minWidthPx).coerceAtMost(maxConstraintWidth)
                } else {
                    // max(min, max) keeps the range valid if minWidth exceeds maxWidth.
                    minOf(max(minWidthPx, maxWidthPx), maxConstraintWidth)
                }
            val measuredMinWidth =
                if (matchAnchorWidth) {
                    measuredMaxWidth
                } else {
                    // min keeps the minimum no larger than the maximum so the Constraints are
                    // legal.
                    min(minWidthPx, measuredMaxWidth)
                }
            // Content emits a single LiquidGlassSurface, so the first measurable is the whole
            // menu.
            val menuPlaceable =
                measurables.first().measure(
                    Constraints(
                        minWidth = measuredMinWidth,
                        maxWidth = measuredMaxWidth,
                        minHeight = 0,
                        maxHeight = allowedMaxHeight,
                    ),
                )
            val menuWidth = menuPlaceable.width
            val menuHeight = menuPlaceable.height

            var left = localLeft
            if (alignToAnchorEnd) {
                // Lines up the menu's right edge with the anchor's right edge.
                left = localLeft + anchorSize.width - menuWidth
            }
            // Keeps the menu within the horizontal margins; when it is wider than the room, the
            // upper bound collapses to the margin and the menu pins left.
            left = left.coerceIn(horizontalMarginPx, max(horizontalMarginPx, totalW - menuWidth - horizontalMarginPx))

            // Above, the bottom edge sits gapPx over the anchor and only the top margin is
            // enforced; below, both margins bound the top.
            val top =
                if (flipToAbove) {
                    (localTop - gapPx - menuHeight).coerceAtLeast(verticalMarginPx)
                } else {
                    yBelowTop.coerceIn(verticalMarginPx, max(verticalMarginPx, totalH - menuHeight - verticalMarginPx))
                }
            // Fills the whole overlay so the dismiss click covers every area outside the menu.
            layout(totalW, totalH) {
                menuPlaceable.place(left, top)
            }
        }
    }
}

/**
 * Places the menu from an anchor Rect, keeping a 48dp margin vertically and only the screen edges
 * horizontally.
 */
@Composable
fun GlassLanguageDropdownOverlay(
    expanded: Boolean,
    anchorBounds: Rect,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!expanded) return
    GlassOverlay { _ ->
        BackHandler(enabled = true) { onDismiss() }
        val density = LocalDensity.current
        val marginPx = with(density) { 48.dp.roundToPx() }
        // Filled by onSizeChanged on the surface; it stays zero until the first measurement, and
        // the next recomposition uses the real size.
        val menuSize = remember { mutableStateOf(IntSize.Zero) }
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ),
        ) {
            val screenWidthPx = constraints.maxWidth
            val screenHeightPx = constraints.maxHeight
            // A Dp bound: the box's maximum height minus 96dp, at least 120dp.
            val menuMaxHeightPx = (maxHeight - 96.dp).coerceAtLeast(120.dp)
            val menuWidthPx = menuSize.value.width
            val menuHeightPx = menuSize.value.height

            var targetX = anchorBounds.left.roundToInt()
            val endAlignedX = anchorBounds.right.roundToInt()
            // 自适应宽度下尚未量测时不能把「left=0,width=0」当成溢出，否则会用 right-0 把菜单推远锚点
            if (menuWidthPx <= 0) {
                targetX = targetX.coerceAtLeast(0)
            } else if (targetX < 0 || targetX + menuWidthPx > screenWidthPx) {
                val fallbackX = endAlignedX - menuWidthPx
                targetX =
                    if (fallbackX >= 0 && fallbackX + menuWidthPx <= screenWidthPx) {
                        fallbackX
                    } else {
                        // If neither alignment fits, the left edge is clamped onto the screen, at
                        // 0 when the menu is wider than the screen.
                        targetX.coerceIn(0, (screenWidthPx - menuWidthPx).coerceAtLeast(0))
                    }
            }

            var targetY = anchorBounds.bottom.roundToInt()
            val aboveY = anchorBounds.top.roundToInt() - menuHeightPx
            // Same scheme vertically: below the anchor, else fully above it within the margins,
            // else clamped. Example: height 2400, margin 120, anchor top 1900 and bottom 2000,
            // menu 500 gives aboveY 1400.
            if (menuHeightPx <= 0) {
                targetY = targetY.coerceAtLeast(marginPx)
            } else if (targetY < marginPx || targetY + menuHeightPx > screenHeightPx - marginPx) {
                targetY =
                    if (aboveY >= marginPx && aboveY + menuHeightPx <= screenHeightPx - marginPx) {
                        aboveY
                    } else {
                        targetY.coerceIn(
                            marginPx,
                            (screenHeightPx - menuHeightPx - marginPx).coerceAtLeast(marginPx),
                        )
                    }
            }

            // The offset lambda applies the position at placement; the empty clickable keeps taps
            // on the menu from reaching the dismiss handler behind it.
            LiquidGlassSurface(
                modifier =
                    Modifier
                        .offset { IntOffset(targetX, targetY) }
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 180.dp)
                        .heightIn(max = menuMaxHeightPx)
                        .onSizeChanged { menuSize.value = it }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                cornerRadius = 12.dp,
            ) {
                // Intrinsic width lets the widest item set the menu width above the 180dp minimum,
                // and scrolling handles content beyond menuMaxHeightPx.
                Column(
                    modifier =
                        Modifier
                            .width(IntrinsicSize.Max)
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content,
                )
            }
        }
    }
}
