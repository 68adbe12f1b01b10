/*
 * Either stores one month's marks in a pending map keyed by month start or writes them straight
 * into the shared calendar marks, depending on the two scroll flags.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDate

/**
 * Applies a month's marked dates to the calendar and records the month as loaded, or defers them
 * while the month or year list is scrolling.
 */
internal fun requestMarkedDatesForMonth(
  pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate,Boolean>>,
  monthStart: LocalDate,
  marks: Map<LocalDate,Boolean>,
  loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
  monthListScrolling: MutableState<Boolean>,
  yearListScrolling: MutableState<Boolean>,
  calendarMarkedDates: MutableState<Map<LocalDate,Boolean>>) {
  if (monthListScrolling.value || yearListScrolling.value) {
    // A later deferral for the same month overwrites the earlier pending entry, and
    // loadedMarkedMonths is left unset for it.
    pendingMarkedMonths[monthStart] = marks
    return
  }
  applyMonthMarks(calendarMarkedDates, monthStart, marks)
  // Set only after applyMonthMarks returns, so a month is flagged loaded once its marks have gone
  // through calendarMarkedDates.
  loadedMarkedMonths[monthStart] = true
}
