/*
 * Runs the fingerprint-based deletion of one event on the selected day on the IO dispatcher and
 * returns its outcome, which may be null.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.schedule.cloud.ScheduleDeleteOutcome

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteEventOutcome(
    context: Context,
    template: CalendarEvent,
    selectedDate: MutableState<LocalDate>,
): ScheduleDeleteOutcome? = withContext(Dispatchers.IO) {
    // The selected date is read once, when the IO block starts, so later date changes don't
    // redirect this deletion.
    deleteCalendarEventsMatchingFingerprintForDay(
        context,
        selectedDate.value,
        template,
    )
}
