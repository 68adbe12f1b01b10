/*
 * Turns each focus request into calendar state changes. It converts the request's epoch day to a
 * date, jumps to that month in month zoom, and then either clears the pending event focus or
 * records a new one.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.schedule.ScheduleFocusRequest

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector

internal class ScheduleFocusCollector(
    private val selectDateDebounced: (LocalDate) -> Unit,
    private val reloadSelectedDayEvents: () -> Unit,
    private val monthJumpTarget: MutableState<LocalDate?>,
    private val calendarViewMode: MutableState<CalendarZoomMode>,
    private val pendingFocusEventId: MutableState<Long?>,
    private val selectedDate: MutableState<LocalDate>,
    private val pendingFocusToken: MutableIntState
) : FlowCollector<ScheduleFocusRequest.Focus> {
    override suspend fun emit(request: ScheduleFocusRequest.Focus) {
        val targetDate = LocalDate.ofEpochDay(request.dayEpochDay)
        monthJumpTarget.value = targetDate.withDayOfMonth(1)
        calendarViewMode.value = CalendarZoomMode.MONTH
        if (request.eventId == null) {
            pendingFocusEventId.value = null
            if (targetDate != selectedDate.value) {
                selectDateDebounced(targetDate)
            }
        } else {
            pendingFocusEventId.value = request.eventId
            // Bumping the token marks each event-focus request as new, even when the same event id
            // is requested twice in a row.
            pendingFocusToken.intValue = pendingFocusToken.intValue + 1
            if (targetDate != selectedDate.value) {
                selectDateDebounced(targetDate)
            } else {
                // The day is already selected, so selecting it again would not reload anything.
                // Reloading directly lets the pending event be located in fresh data.
                reloadSelectedDayEvents()
            }
        }
    }
}
