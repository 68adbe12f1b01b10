/*
 * Responds to a tapped day, and always calls onDateSelected for it. If the day lies in another
 * month that appears in monthStarts, it also launches a coroutine in monthListScope. That
 * coroutine raises both flags, aligns that month to the top with animation and reports it as the
 * top month. It then clears the flags after a short pause. ScrollStateCollector checks these same
 * two kinds of flags and skips its scroll-end re-snap while either is true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Handles a date tap: jumps to the tapped day's month when it lies outside this month, then calls [onDateSelected]. */
private class MonthDateSelector(
    private val monthStart: LocalDate,
    private val monthStarts: List<LocalDate>,
    private val monthListScope: CoroutineScope,
    private val onDateSelected: (LocalDate) -> Unit,
    private val programmaticJumpInProgressState: MutableState<Boolean>,
    private val settlingScrollSnapState: MutableState<Boolean>,
    private val listState: LazyListState,
    private val onTopMonthChanged: (LocalDate) -> Unit,
    private val lastTopMonthState: MutableState<LocalDate?>,
) : (LocalDate) -> Unit {

    override fun invoke(day: LocalDate) {
        // Month and year are both compared, so a day in March 2025 counts as outside a March 2024
        // monthStart.
        val isFromCurrentMonth = day.month == monthStart.month && day.year == monthStart.year
        if (!isFromCurrentMonth) {
            val targetMonthStart = day.withDayOfMonth(1)
            // Only an exact first-of-month match is found; a month missing from monthStarts gives
            // -1, so no scroll happens but the date is still selected.
            val targetIndex = monthStarts.indexOfFirst { it == targetMonthStart }
            if (targetIndex >= 0) {
                monthListScope.launch {
                    // The flags go up before the animated scroll starts, so a scroll-end check
                    // made during the jump returns early.
                    programmaticJumpInProgressState.value = true
                    settlingScrollSnapState.value = true
                    try {
                        alignMonthTop(
                            monthStarts = monthStarts,
                            listState = listState,
                            monthIndex = targetIndex,
                            animate = true,
                        )
                        emitTopMonthChanged(
                            monthStarts = monthStarts,
                            onTopMonthChanged = onTopMonthChanged,
                            lastTopMonthState = lastTopMonthState,
                            monthIndex = targetIndex,
                        )
                    } finally {
                        // Keeps the flags raised for 80 ms after the jump, so a scroll-end event
                        // arriving just afterwards is still ignored.
                        delay(80)
                        settlingScrollSnapState.value = false
                        programmaticJumpInProgressState.value = false
                    }
                }
            }
        }
        // Runs on every tap, without waiting for the launched jump to finish.
        onDateSelected(day)
    }
}
