/*
 * Receives scroll-in-progress flags from a flow and forwards each one to onScrollStateChanged.
 * When a scroll stops and no programmatic jump or settling snap is active, it waits briefly and
 * checks again. It then picks the month whose top should be aligned. If that month is already
 * exactly at the top, it only reports it; otherwise it animates it to the top and then reports it.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Collects scroll-state transitions from a flow and performs month re-snap + top-month notification on scroll end. */
internal class ScrollStateCollector(
    private val onScrollStateChanged: (Boolean) -> Unit,
    private val listState: LazyListState,
    private val programmaticJumpInProgressState: MutableState<Boolean>,
    private val settlingScrollSnapState: MutableState<Boolean>,
    private val monthStarts: List<LocalDate>,
    private val onTopMonthChanged: (LocalDate) -> Unit,
    private val lastTopMonthState: MutableState<LocalDate?>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        onScrollStateChanged(value)
        // True means a scroll has started, and only the callback runs.
        if (value) {
            return
        }
        if (programmaticJumpInProgressState.value ||
            settlingScrollSnapState.value
        ) {
            return
        }
        // The list or the flags can change during this pause, so both are checked again after it.
        delay(32)
        if (listState.isScrollInProgress) {
            return
        }
        if (programmaticJumpInProgressState.value ||
            settlingScrollSnapState.value
        ) {
            return
        }
        // Falls back to the first visible item when no dominant month index is found.
        val targetMonthIndex = dominantMonthIndexByViewportMiddle(listState)
            ?: listState.firstVisibleItemIndex
        // The list is already aligned when the target is the first visible item and its offset is
        // zero, so no scroll is needed.
        if (
            listState.firstVisibleItemIndex == targetMonthIndex &&
            listState.firstVisibleItemScrollOffset == 0
        ) {
            emitTopMonthChanged(monthStarts, onTopMonthChanged, lastTopMonthState, targetMonthIndex)
            return
        }
        // Raised during this collector's own snap, so the checks above treat the snap's scroll as
        // a settling scroll.
        settlingScrollSnapState.value = true
        try {
            alignMonthTop(
                monthStarts = monthStarts,
                listState = listState,
                monthIndex = targetMonthIndex,
                animate = true,
            )
            emitTopMonthChanged(monthStarts, onTopMonthChanged, lastTopMonthState, targetMonthIndex)
        } finally {
            // Cleared even if the alignment throws or is cancelled.
            settlingScrollSnapState.value = false
        }
    }
}
