/*
 * Handles a tap on a day in one month's grid. A day outside that month moves the list to the day's
 * month, and the month window is rebuilt first if that month is not in it. Every tap is then
 * passed on to onDateSelected. The scroll runs in monthListScope with both shared flags raised, so
 * MonthListSettleCollector ignores the stops it causes.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 月列表里点日期时的处理。
 *
 * 工作流：
 *   - 若点击日期属于本月，直接交给下游。
 *   - 否则：若目标月在窗口内则跳转到该月顶边；若不在窗口内，
 *     先以该月重建窗口，再进入同一流程。最后同样交给下游。
 */
internal class MonthSelectHandler(
    private val monthStart: LocalDate,
    private val monthListScope: CoroutineScope,
    private val onDateSelected: (LocalDate) -> Unit,
    private val monthStarts: MutableState<List<LocalDate>>,
    private val lastTopMonth: MutableState<LocalDate?>,
    private val programmaticJumpInProgress: MutableState<Boolean>,
    private val settlingScrollSnap: MutableState<Boolean>,
    private val listState: LazyListState,
    private val onTopMonthChanged: (LocalDate) -> Unit,
) : (LocalDate) -> Unit {
    override fun invoke(day: LocalDate) {
        // Compares both month and year, so the same month in another year still counts as a
        // different month.
        if (day.month != monthStart.month || day.year != monthStart.year) {
            val targetMonthStart = day.withDayOfMonth(1)
            val list = monthStarts.value
            var idx = list.indexOf(targetMonthStart)
            // The target month is missing from the current window, so the window is replaced
            // before the jump.
            if (idx < 0) {
                val fresh = buildMonthListWindow(targetMonthStart)
                monthStarts.value = fresh
                lastTopMonth.value = null
                // 重建后的窗口中目标月所在下标
                idx = 3
            }
            if (idx >= 0) {
                // The jump is launched and not awaited, so onDateSelected below runs before the
                // scroll finishes.
                monthListScope.launch {
                    programmaticJumpInProgress.value = true
                    settlingScrollSnap.value = true
                    try {
                        alignMonthTop(listState, monthStarts, idx, true)
                        emitTopMonthChanged(onTopMonthChanged, monthStarts, lastTopMonth, idx)
                    } finally {
                        // Keeps the flags raised briefly after the jump, so a stop reported right
                        // after it is still ignored by the settle collector.
                        delay(80)
                        settlingScrollSnap.value = false
                        programmaticJumpInProgress.value = false
                    }
                }
            }
        }
        onDateSelected(day)
    }
}
