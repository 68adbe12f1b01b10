/*
 * Applies one month's marks to calendarMarkedDates through applyMonthMarks and records the month
 * as loaded, unless a month or year list is scrolling.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal suspend fun requestMarkedDatesApply(
    pendingMarkedMonths: MutableMap<LocalDate, Map<LocalDate, Boolean>>,
    monthStart: LocalDate,
    marks: Map<LocalDate, Boolean>,
    loadedMarkedMonths: MutableMap<LocalDate, Boolean>,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
) {
    val gridBusy = monthListScrolling.value || yearListScrolling.value
    if (gridBusy) {
        // Deferred while scrolling; a later result for the same month overwrites this one, and the
        // month is not flagged loaded.
        pendingMarkedMonths[monthStart] = marks
        return
    }
    applyMonthMarks(calendarMarkedDates, monthStart, marks)
    loadedMarkedMonths[monthStart] = true
}
