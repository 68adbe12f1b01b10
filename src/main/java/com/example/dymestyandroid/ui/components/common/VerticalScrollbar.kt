/*
 * Draws fading vertical scrollbars for Compose lists and lets the user drag them to scroll. A
 * `ScrollState` bar maps pixel offsets through `thumbMetrics`/`ThumbMetrics` and draws in the
 * shared `ScrollbarRail`. A `LazyListState` bar estimates position from item indices and sends
 * jump requests through a conflated channel to a coroutine that scrolls. Both share
 * `rememberScrollbarFadeAlpha`, which shows the bar while scrolling or dragging and hides it after
 * a delay. `WithVerticalScrollbar` and `AppLazyColumn` stack a scrollbar over content in a `Box`.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.theme.borderPrimary
import com.example.dymestyandroid.ui.theme.textPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.math.roundToInt

/** Visible thickness of the fill (thumb). */
val AppScrollbarThickness: Dp = 6.dp
/**
 * Half of the 6dp thickness, so the thumb and track ends are fully rounded.
 */
val AppScrollbarCornerRadius: Dp = 3.dp

// The same sizes under the names the markdown table's scrollbar imports.
@get:JvmName("appScrollbarThickness")
val appScrollbarThickness: Dp = AppScrollbarThickness
@get:JvmName("appScrollbarCornerRadius")
val appScrollbarCornerRadius: Dp = AppScrollbarCornerRadius

/**
 * Lower bound on thumb length as a fraction of the rail, so very long content still leaves a
 * grabbable thumb.
 */
const val AppScrollbarMinThumbFraction = 0.08f
/** Wider hit target so the thumb is easy to grab. */
private val ScrollbarHitWidth: Dp = 28.dp
/**
 * Time the bar stays fully visible after scrolling and dragging both stop, before it fades out.
 */
private const val ScrollbarHideDelayMs = 900L
/**
 * Drag fractions at or above this jump to the true bottom instead of to an item index.
 */
private const val TrueBottomThumbFraction = 0.999f
/** Scroll request meaning "scroll to the true bottom of the list" rather than to an item index. */
private const val ScrollRequestTrueBottom = -1

/**
 * Draws content first and the scrollbar second in the same `Box`, so the bar paints on top along
 * the full height.
 */
@Composable
fun WithVerticalScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    scrollbarAlignment: Alignment = Alignment.CenterEnd,
    content: @Composable BoxScope.() -> Unit,
) {
    // Only the three start alignments put the thumb on the left edge of the hit area; every other
    // alignment, including centred ones, puts it on the right.
    val thumbAtEnd =
        scrollbarAlignment != Alignment.CenterStart &&
            scrollbarAlignment != Alignment.TopStart &&
            scrollbarAlignment != Alignment.BottomStart
    Box(modifier = modifier) {
        content()
        AppVerticalScrollbar(
            state = scrollState,
            modifier = Modifier
                .align(scrollbarAlignment)
                .fillMaxHeight(),
            thumbAtEnd = thumbAtEnd,
        )
    }
}

/**
 * Same layering as the `ScrollState` overload, but passes `reverseDirection` through for lists
 * laid out bottom-to-top.
 */
@Composable
fun WithVerticalScrollbar(
    listState: LazyListState,
    modifier: Modifier = Modifier,
    scrollbarAlignment: Alignment = Alignment.CenterEnd,
    reverseDirection: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val thumbAtEnd =
        scrollbarAlignment != Alignment.CenterStart &&
            scrollbarAlignment != Alignment.TopStart &&
            scrollbarAlignment != Alignment.BottomStart
    Box(modifier = modifier) {
        content()
        AppVerticalScrollbar(
            state = listState,
            modifier = Modifier
                .align(scrollbarAlignment)
                .fillMaxHeight(),
            thumbAtEnd = thumbAtEnd,
            reverseDirection = reverseDirection,
        )
    }
}

@Composable
fun AppVerticalScrollbar(
    state: ScrollState,
    modifier: Modifier = Modifier,
    thickness: Dp = AppScrollbarThickness,
    thumbColor: Color = textPrimary.copy(alpha = 0.35f),
    trackColor: Color = borderPrimary,
    thumbAtEnd: Boolean = true,
) {
    // Both values are read during composition, so each scroll change recomposes this bar; the
    // providers below capture these snapshot values.
    val maxScroll = state.maxValue
    val scrollValue = state.value
    // With nothing to scroll, no bar is drawn and no hit area is added.
    if (maxScroll <= 0) return
    // Keyed on `state`, so one applicator instance receives every drag delta for this scroll
    // container.
    val scrollApplicator = remember(state) { ScrollDeltaApplicator(state) }

    // The rail is the full canvas height. Example: rail 400px and maxValue 1600 give a thumb of
    // 80px and 320px of travel, so each dragged pixel scrolls 5px.
    ScrollbarRail(
        modifier = modifier,
        thickness = thickness,
        thumbColor = thumbColor,
        trackColor = trackColor,
        trackLengthProvider = { railHeight -> railHeight },
        maxScrollProvider = { maxScroll.toFloat() },
        scrollValueProvider = { scrollValue.toFloat() },
        onDrag = { _, dragAmount, railHeight ->
            val currentMax = state.maxValue
            if (currentMax <= 0 || railHeight <= 0f) return@ScrollbarRail
            val maxF = currentMax.toFloat()
            val metrics = thumbMetrics(railHeight, maxF)
            val scrollDelta = dragAmount * metrics.scrollPerThumbPx(maxF)
            scrollApplicator.apply(scrollDelta)
        },
        thumbAtEnd = thumbAtEnd,
        isScrollInProgress = state.isScrollInProgress,
    )
}

/**
 * Lazy items can differ in size, so position and thumb size are estimated from item indices and
 * visible-item counts rather than pixel totals.
 */
@Composable
fun AppVerticalScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
    thickness: Dp = AppScrollbarThickness,
    thumbColor: Color = textPrimary.copy(alpha = 0.35f),
    trackColor: Color = borderPrimary,
    thumbAtEnd: Boolean = true,
    /** Set for [reverseLayout] lists so thumb position matches logical item order (index 0 = top). */
    reverseDirection: Boolean = false,
) {
    val layoutInfo = state.layoutInfo
    val totalItems = layoutInfo.totalItemsCount
    val visibleItems = layoutInfo.visibleItemsInfo
    // A single item or an unmeasured list gives no meaningful fraction, so no bar is shown.
    if (totalItems <= 1 || visibleItems.isEmpty()) return

    val visibleCount = visibleItems.size.coerceAtLeast(1)
    val firstItem = visibleItems.first()
    // `offset` is zero or negative once the first visible item is partly scrolled off the top;
    // negating it gives how far it is hidden.
    val firstItemOffsetPx = (-firstItem.offset).toFloat()
    val itemSizePx = firstItem.size.coerceAtLeast(1)
    val firstFraction = (firstItemOffsetPx / itemSizePx).coerceIn(0f, 1f)
    // At either end the fraction is pinned to exactly 0 or 1. Example: 50 items with item 20
    // hidden by 30 of its 100px gives 20.3 / 49 ≈ 0.414.
    var scrollFraction = when {
        !state.canScrollBackward -> 0f
        !state.canScrollForward -> 1f
        else ->
            ((firstItem.index + firstFraction) / (totalItems - 1).coerceAtLeast(1))
                .coerceIn(0f, 1f)
    }
    if (reverseDirection) {
        scrollFraction = (1f - scrollFraction).coerceIn(0f, 1f)
    }
    // Example: 10 visible of 50 items gives a thumb of 0.2 of the rail; 2 of 100 would be raised
    // to the 0.08 minimum.
    val thumbLengthFraction =
        (visibleCount.toFloat() / totalItems).coerceIn(AppScrollbarMinThumbFraction, 1f)

    // Conflated, so a fast drag keeps only the newest target and scrolls never queue up behind
    // each other.
    val scrollToTrueBottomRequests = remember(state) { Channel<Int>(Channel.CONFLATED) }

    // Collects requests in a coroutine tied to `state`; the drag handler itself cannot suspend, so
    // it only posts targets here.
    LaunchedEffect(state) {
        scrollToTrueBottomRequests.receiveAsFlow().collect { targetIndex ->
            if (targetIndex == ScrollRequestTrueBottom) {
                val lastIndex = (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                state.scrollLazyListToTrueBottom(lastIndex)
            } else {
                state.scrollToItem(targetIndex)
            }
        }
    }

    // Set by the gesture callbacks; keeps the bar visible and interactive for the whole drag even
    // if the list is not reported as scrolling.
    var isDragging by remember { mutableStateOf(false) }
    val fadeAlpha = rememberScrollbarFadeAlpha(
        isScrollInProgress = state.isScrollInProgress,
        isDragging = isDragging,
    )
    // The pointer block below is keyed only on `state` and `reverseDirection`, so it reads these
    // holders to see values from the latest composition.
    val latestTotalItems by rememberUpdatedState(totalItems)
    val latestThumbLengthFraction by rememberUpdatedState(thumbLengthFraction)
    val latestReverseDirection by rememberUpdatedState(reverseDirection)
    // Input is only attached while the bar is at least faintly visible, so a hidden bar does not
    // intercept touches on the content beneath it.
    val showScrollbar = fadeAlpha > 0.01f || isDragging

    Canvas(
        modifier = modifier
            .width(ScrollbarHitWidth)
            .graphicsLayer { alpha = fadeAlpha }
            .then(
                if (showScrollbar) {
                    Modifier.pointerInput(state, reverseDirection) {
                        detectVerticalDragGestures(
                            onDragStart = { isDragging = true },
                            onDragEnd = { isDragging = false },
                            onDragCancel = { isDragging = false },
                        ) { change, _ ->
                            change.consume()
                            val total = latestTotalItems
                            if (total <= 1) return@detectVerticalDragGestures
                            val railHeight = size.height.toFloat()
                            if (railHeight <= 0f) return@detectVerticalDragGestures
                            val thumbLengthPx = latestThumbLengthFraction * railHeight
                            val thumbTravel = (railHeight - thumbLengthPx).coerceAtLeast(1f)
                            // Positions are absolute: the thumb centre follows the finger.
                            // Example: rail 500px, thumb 100px and touch at y=250 give (250 − 50)
                            // / 400 = 0.5.
                            var draggedFraction =
                                ((change.position.y - thumbLengthPx / 2f) / thumbTravel).coerceIn(0f, 1f)
                            if (latestReverseDirection) {
                                draggedFraction = (1f - draggedFraction).coerceIn(0f, 1f)
                            }
                            // Touches at or past the end of travel go to the true bottom, because
                            // scrolling to the last index alone may not reveal its end or the
                            // bottom content padding.
                            if (draggedFraction >= TrueBottomThumbFraction) {
                                scrollToTrueBottomRequests.trySend(ScrollRequestTrueBottom)
                            } else {
                                val lastIndex = total - 1
                                // Example: fraction 0.5 with 50 items gives 24.5, which rounds to
                                // item 25.
                                val targetIndex = (draggedFraction * lastIndex).roundToInt()
                                if (targetIndex >= lastIndex) {
                                    scrollToTrueBottomRequests.trySend(ScrollRequestTrueBottom)
                                } else {
                                    scrollToTrueBottomRequests.trySend(targetIndex)
                                }
                            }
                        }
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        val railHeight = size.height
        if (railHeight <= 0f) return@Canvas

        val thumbLengthPx = railHeight * thumbLengthFraction
        // Travel is at least 1px so a thumb filling the whole rail still gets a defined offset of
        // zero at fraction 0.
        val thumbOffset = (railHeight - thumbLengthPx).coerceAtLeast(1f) * scrollFraction
        val thicknessPx = thickness.toPx()
        val corner = CornerRadius(AppScrollbarCornerRadius.toPx())
        // The hit area is 28dp wide but only `thickness` is painted, flush with whichever edge
        // `thumbAtEnd` selects.
        val x = if (thumbAtEnd) size.width - thicknessPx else 0f

        drawRoundRect(
            color = trackColor,
            topLeft = Offset(x, 0f),
            size = Size(thicknessPx, railHeight),
            cornerRadius = corner,
        )

        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x, thumbOffset),
            size = Size(thicknessPx, thumbLengthPx),
            cornerRadius = corner,
        )
    }
}

/**
 * Shared drawing and drag handling for the pixel-based bar; callers supply the geometry through
 * providers and turn drags into scrolling in `onDrag`.
 */
@Composable
private fun ScrollbarRail(
    modifier: Modifier,
    thickness: Dp,
    thumbColor: Color,
    trackColor: Color,
    trackLengthProvider: (railHeight: Float) -> Float,
    maxScrollProvider: () -> Float,
    scrollValueProvider: () -> Float,
    onDrag: (pointerY: Float, dragAmount: Float, railHeight: Float) -> Unit,
    thumbAtEnd: Boolean = true,
    isScrollInProgress: Boolean = false,
) {
    var isDragging by remember { mutableStateOf(false) }
    val fadeAlpha = rememberScrollbarFadeAlpha(
        isScrollInProgress = isScrollInProgress,
        isDragging = isDragging,
    )
    val showScrollbar = fadeAlpha > 0.01f || isDragging
    val latestOnDrag by rememberUpdatedState(onDrag)

    Canvas(
        modifier = modifier
            .width(ScrollbarHitWidth)
            .graphicsLayer { alpha = fadeAlpha }
            .then(
                if (showScrollbar) {
                    // Keyed on `Unit`, so the gesture coroutine is never restarted; the latest
                    // `onDrag` is reached through `latestOnDrag` instead of a captured lambda.
                    Modifier.pointerInput(Unit) {
                        detectVerticalDragGestures(
                            onDragStart = {
                                isDragging = true
                            },
                            onDragEnd = {
                                isDragging = false
                            },
                            onDragCancel = {
                                isDragging = false
                            },
                        ) { change, dragAmount ->
                            change.consume()
                            // Passes the incremental drag amount, so the pixel bar scrolls
                            // relative to the finger rather than jumping to it.
                            latestOnDrag(change.position.y, dragAmount, size.height.toFloat())
                        }
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        val railHeight = trackLengthProvider(size.height)
        val maxScroll = maxScrollProvider()
        // Skips drawing for an empty rail or zero scroll range, which would otherwise divide by
        // zero in the thumb size.
        if (railHeight <= 0f || maxScroll <= 0f) return@Canvas
        val scrollValue = scrollValueProvider()

        val metrics = thumbMetrics(railHeight, maxScroll)
        val thumbOffset = metrics.thumbOffset(scrollValue, maxScroll)
        val thicknessPx = thickness.toPx()
        val corner = CornerRadius(AppScrollbarCornerRadius.toPx())
        val x = if (thumbAtEnd) size.width - thicknessPx else 0f

        drawRoundRect(
            color = trackColor,
            topLeft = Offset(x, 0f),
            size = Size(thicknessPx, railHeight),
            cornerRadius = corner,
        )

        drawRoundRect(
            color = thumbColor,
            topLeft = Offset(x, thumbOffset),
            size = Size(thicknessPx, metrics.thumbLength),
            cornerRadius = corner,
        )
    }
}

/**
 * Geometry of a thumb on a rail; all offsets are measured from the rail top in pixels.
 */
data class ThumbMetrics(
    val railHeight: Float,
    val thumbLength: Float,
) {
    /**
     * Never below 1px, which keeps the divisions in `scrollPerThumbPx` and
     * `scrollValueForThumbCenter` finite when the thumb fills the rail.
     */
    fun thumbTravel(): Float = (railHeight - thumbLength).coerceAtLeast(1f)

    fun thumbOffset(value: Float, maxValue: Float): Float {
        if (maxValue <= 0f) return 0f
        // Clamped so overscroll or a stale value never draws the thumb off the rail.
        return thumbTravel() * (value / maxValue).coerceIn(0f, 1f)
    }

    /**
     * Scroll pixels per thumb pixel. Example: maxValue 1600 over 320px of travel gives 5.
     */
    fun scrollPerThumbPx(maxValue: Float): Float = maxValue / thumbTravel()
}

@Composable
private fun rememberScrollbarFadeAlpha(
    isScrollInProgress: Boolean,
    isDragging: Boolean,
): Float {
    var showChrome by remember { mutableStateOf(false) }

    // Restarts on every key change, so a pending hide is cancelled as soon as scrolling or
    // dragging resumes.
    LaunchedEffect(isScrollInProgress, isDragging) {
        when {
            isScrollInProgress || isDragging -> showChrome = true
            else -> {
                delay(ScrollbarHideDelayMs)
                showChrome = false
            }
        }
    }

    // Fades over 180ms each way; callers treat alpha above 0.01 as still visible.
    val alpha by animateFloatAsState(
        targetValue = if (showChrome) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "scrollbar_fade",
    )
    return alpha
}

/**
 * Brings the last item into view, then nudges the inner scroll container until its bottom sits
 * flush against [LazyListLayoutInfo.viewportEndOffset] — including list content padding.
 */
suspend fun LazyListState.scrollLazyListToTrueBottom(lastIndex: Int) {
    // A negative index means an empty list, so there is nothing to reach.
    if (lastIndex < 0) return
    scrollToItem(lastIndex)
    // Bounded to eight passes so a list whose size keeps changing cannot loop forever.
    repeat(8) {
        // Yields so the previous scroll can be laid out before `layoutInfo` is read again.
        yield()
        if (!canScrollForward) return
        val info = layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == lastIndex }
        // The target item can fall out of view when items above it change size; jump back to it
        // and try the next pass.
        if (item == null) {
            scrollToItem(lastIndex)
            return@repeat
        }
        val itemEndInViewport = item.offset + item.size
        val overscrollBottomPadding = info.afterContentPadding
        val viewportBottom = info.viewportEndOffset
        // How far the item's end plus bottom padding extends past the viewport. Example: end at
        // 1050, padding 16, viewport end 1000 gives 66px to scroll.
        val pixelsBelow = itemEndInViewport + overscrollBottomPadding - viewportBottom
        // Within 2px counts as aligned; if the list can still scroll forward, it scrolls by the
        // viewport end offset, at least 1px, to use up the rest.
        if (pixelsBelow > 2) {
            scroll { scrollBy(pixelsBelow.toFloat()) }
        } else {
            scroll { scrollBy(info.viewportEndOffset.toFloat().coerceAtLeast(1f)) }
        }
    }
}

/**
 * The thumb-to-rail ratio equals viewport to content, with content taken as maxScroll plus the
 * rail. Example: rail 400 and maxScroll 1600 give 0.2, so an 80px thumb.
 */
fun thumbMetrics(trackLength: Float, maxScroll: Float): ThumbMetrics {
    val contentSize = maxScroll + trackLength
    val thumbLength = (trackLength / contentSize)
        .coerceIn(AppScrollbarMinThumbFraction, 1f) * trackLength
    return ThumbMetrics(railHeight = trackLength, thumbLength = thumbLength)
}

/**
 * Inverse of `thumbOffset` for an absolute touch. Example: rail 400, thumb 80, centre at 200 gives
 * (200 − 40) / 320 = 0.5, so half of maxScroll.
 */
fun scrollValueForThumbCenter(
    thumbCenter: Float,
    metrics: ThumbMetrics,
    maxScroll: Float,
): Float {
    val thumbTravel = metrics.thumbTravel()
    val thumbOffset = thumbCenter - metrics.thumbLength / 2f
    val ratio = (thumbOffset / thumbTravel).coerceIn(0f, 1f)
    return (ratio * maxScroll).coerceIn(0f, maxScroll)
}

/**
 * Forwards to `verticalScroll` unchanged and draws nothing itself; a visible bar comes from
 * pairing the same state with `WithVerticalScrollbar`.
 */
fun Modifier.verticalScrollWithScrollbar(
    state: ScrollState,
    enabled: Boolean = true,
    flingBehavior: FlingBehavior? = null,
    reverseScrolling: Boolean = false,
): Modifier = this.verticalScroll(state, enabled, flingBehavior, reverseScrolling)

/** `LazyColumn` with the app's built-in scrollbar (same rules as [WithVerticalScrollbar]). */
@Composable
fun AppLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical =
        if (reverseLayout) Arrangement.Bottom else Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    userScrollEnabled: Boolean = true,
    content: LazyListScope.() -> Unit,
) {
    // The list fills the `Box` and the scrollbar is added after it, so the bar overlays the list's
    // right edge at full height.
    Box(modifier = modifier) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = contentPadding,
            reverseLayout = reverseLayout,
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            flingBehavior = flingBehavior,
            userScrollEnabled = userScrollEnabled,
            content = content,
        )
        AppVerticalScrollbar(
            state = state,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            reverseDirection = reverseLayout,
        )
    }
}
