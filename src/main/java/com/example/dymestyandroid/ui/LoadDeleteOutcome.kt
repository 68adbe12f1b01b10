package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.schedule.cloud.ScheduleDeleteOutcome

import java.time.LocalDate

/** Removes calendar row(s) matching [template] for the selected day. */
internal suspend fun loadDeleteOutcome(
    context: Context,
    selectedDate: MutableState<LocalDate>,
    template: CalendarEvent,
): ScheduleDeleteOutcome? =
    deleteCalendarEventsMatchingFingerprintForDay(
        context,
        selectedDate.value,
        template,
    )
