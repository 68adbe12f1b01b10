/*
 * Reloads events for one date, passing whether Gmail and Outlook are bound, and publishes them
 * only if that date is still the selected one.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

internal suspend fun reloadSelectedDayEvents(
    context: Context,
    date: LocalDate,
    mailState: State<MailAccountUiState>,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
) {
    // The apply guard drops stale results. For example, a load for the 3rd that finishes after the
    // 4th is selected is discarded.
    reloadForDate(
        context = context,
        date = date,
        gmailBound = mailState.value.gmailBound,
        outlookBound = mailState.value.outlookBound,
        onResult = { list ->
            if (date == selectedDate.value) {
                calendarEvents.value = list
                // Set together with the list so callers know which date the shown events belong
                // to.
                loadedForDate.value = date
            }
        },
    )
}
