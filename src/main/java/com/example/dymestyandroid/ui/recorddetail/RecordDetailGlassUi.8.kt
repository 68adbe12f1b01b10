/*
 * Keeps a detail screen's lazy list pinned to its last item when the top chrome or body padding
 * changes, and builds a remembered scroll-chrome state from dp thresholds. The pin helper runs two
 * effects: one records whether the list rested at its end once scrolling stopped, and the other
 * reruns on chrome visibility, padding or that flag to scroll back to the end.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope

val DetailChromeFadeHeight = 28.dp

@Composable
fun PinLazyListToBottomOnTopInset(
    listState: LazyListState,
    chromeVisible: Boolean,
    bodyTopPadding: Dp,
    enabled: Boolean = true
) {
    // Keyed on listState, so a new list starts unpinned; it only changes while no scroll is
    // running, so a fling that passes the end does not set it.
    var shouldKeepAtEnd by remember(listState) { mutableStateOf(false) }

    LaunchedEffect(listState, enabled) {
        if (!enabled) return@LaunchedEffect
        snapshotFlow { !listState.canScrollForward to listState.isScrollInProgress }
            .collect { (isAtEnd, isScrolling) ->
                if (!isScrolling) {
                    shouldKeepAtEnd = isAtEnd
                }
            }
    }

    LaunchedEffect(chromeVisible, bodyTopPadding, enabled, shouldKeepAtEnd) {
        if (!enabled || !chromeVisible || !shouldKeepAtEnd) return@LaunchedEffect
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        if (lastIndex < 0) return@LaunchedEffect

        listState.scrollToItem(lastIndex)
        // Keep scrolling by a viewport at a time until the real end is reached, at most 64 times.
        var attempts = 0
        // canScrollForward is checked before attempts++, so the loop makes at most 64 scrolls;
        // coerceAtLeast(1f) keeps each step positive even when the viewport has zero height.
        while (listState.canScrollForward && attempts++ < 64) {
            val viewportHeight = (
                listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
            ).toFloat().coerceAtLeast(1f)
            listState.scrollBy(viewportHeight)
        }
    }
}

@Composable
fun rememberDetailScrollChromeState(
    hideThreshold: Dp = 28.dp,
    showThreshold: Dp = 18.dp
): DetailScrollChromeState {
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    val hideThresholdPx = with(density) { hideThreshold.toPx() }
    val showThresholdPx = with(density) { showThreshold.toPx() }
    // The pixel thresholds come from the current density, so a density change creates a new state.
    return remember(hideThresholdPx, showThresholdPx, coroutineScope) {
        DetailScrollChromeState(
            hideThresholdPx = hideThresholdPx,
            showThresholdPx = showThresholdPx,
            coroutineScope = coroutineScope
        )
    }
}
