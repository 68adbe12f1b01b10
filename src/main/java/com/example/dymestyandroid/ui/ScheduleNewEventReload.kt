/*
 * Reloads events for the day held in newEventDate, using the current Gmail and Outlook binding
 * flags. The result replaces the shared event list only when that day is still the selected one.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

internal class ScheduleNewEventReload(
    private val context: Context,
    private val newEventDate: MutableState<LocalDate>,
    private val mailState: State<MailAccountUiState>,
    private val selectedDate: MutableState<LocalDate>,
    private val calendarEvents: MutableState<List<CalendarEvent>>,
    private val loadedForDate: MutableState<LocalDate?>
) {
    /**
     * The binding flags and newEventDate are read once, at call time, so the check compares the
     * day that was actually loaded with the selected day at the moment results arrive.
     */
    suspend fun run() {
        val requestedDate = newEventDate.value
        com.example.dymestyandroid.ui.reloadForDate(
            context = context,
            date = requestedDate,
            gmailBound = mailState.value.gmailBound,
            outlookBound = mailState.value.outlookBound,
            onResult = { list ->
                // Only apply the result if the user is still looking at the new event's day
                if (requestedDate == selectedDate.value) {
                    calendarEvents.value = list
                    // loadedForDate is set together with the list so it always names the day those
                    // events belong to.
                    loadedForDate.value = requestedDate
                }
            }
        )
    }
}
