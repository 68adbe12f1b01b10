/*
 * Reports every scroll-state change, then acts only once scrolling has stopped and no programmatic
 * jump or snap is running. It picks a month index and either reports that month directly or
 * scrolls it to the top first. The two MutableState flags are shared with MonthSelectHandler. This
 * collector raises settlingScrollSnap around its own alignment.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集 [LazyListState.isScrollInProgress]：滚动停止后把列表对齐到视口中占主导的月份顶边，
 * 并通知顶部月份变化与月份结算。程序化跳转或对齐进行中时不处理。
 */
internal class MonthListSettleCollector(
    private val onScrollStateChanged: (Boolean) -> Unit,
    private val listState: LazyListState,
    private val onMonthSettled: (LocalDate) -> Unit,
    private val programmaticJumpInProgress: MutableState<Boolean>,
    private val settlingScrollSnap: MutableState<Boolean>,
    private val monthStarts: MutableState<List<LocalDate>>,
    private val onTopMonthChanged: (LocalDate) -> Unit,
    private val lastTopMonth: MutableState<LocalDate?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onScrollStateChanged(value)
        if (value) return
        if (programmaticJumpInProgress.value) return
        if (settlingScrollSnap.value) return
        // Waits briefly, then checks again, because a new scroll, jump or snap may have started
        // during the suspension.
        delay(32)
        if (listState.isScrollInProgress) return
        if (programmaticJumpInProgress.value) return
        if (settlingScrollSnap.value) return
        val middleDominant = dominantMonthIndexByViewportMiddle(listState)
        // Falls back to the first visible item when no month dominates the viewport middle.
        val raw = middleDominant ?: listState.firstVisibleItemIndex
        val idx = expandWindowIfAtEdge(listState, monthStarts, raw)
        // Item idx is already at the top with zero offset, so the month is reported without
        // scrolling.
        if (listState.firstVisibleItemIndex == idx && listState.firstVisibleItemScrollOffset == 0) {
            emitTopMonthChanged(
                onTopMonthChanged,
                monthStarts,
                lastTopMonth,
                idx,
            )
            monthStarts.value.getOrNull(idx)?.let(onMonthSettled)
            return
        }
        settlingScrollSnap.value = true
        try {
            alignMonthTop(
                listState,
                monthStarts,
                idx,
                true,
            )
            emitTopMonthChanged(
                onTopMonthChanged,
                monthStarts,
                lastTopMonth,
                idx,
            )
            monthStarts.value.getOrNull(idx)?.let(onMonthSettled)
        } finally {
            settlingScrollSnap.value = false
        }
    }
}
