/*
 * Scrolls a day timeline so that its earliest event sits 8 dp below the top, or scrolls to the top
 * on days with no events. Before scrolling it polls for a non-zero scroll range, because a zero
 * range would clamp every target to 0.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

internal suspend fun scrollToEarliestEvent(
    eventLayouts: List<TimelineEventColumnLayout>,
    scrollState: ScrollState,
    minuteHeight: Float,
    density: Density,
) {
    // Position the timeline to show the earliest event.
    if (eventLayouts.isEmpty()) {
        // For empty days, start at the top.
        scrollState.scrollTo(0)
        return
    }

    val earliestStartMinOfDay = eventLayouts.minOf { it.range.startMinFromMidnight }

    // Wait until ScrollState has a non-zero maxValue, for at most 40 frames.
    var maxValue = 0
    for (attempt in 0 until 40) {
        maxValue = scrollState.maxValue
        if (maxValue > 0) break
        delay(16)
    }
    if (maxValue <= 0) return

    val targetY = (minuteHeight * earliestStartMinOfDay).dp
    val targetPx = with(density) { targetY.roundToPx() }
    val paddingPx = with(density) { 8.dp.roundToPx() }
    // For example, at density 2 with minuteHeight 1.5 and an earliest start of 480, the 720 dp
    // target is 1440 px; subtracting 16 px of padding gives 1424, which is then clamped into
    // 0..maxValue.
    val finalScroll = (targetPx - paddingPx).coerceIn(0, maxValue)
    scrollState.scrollTo(finalScroll)
}
