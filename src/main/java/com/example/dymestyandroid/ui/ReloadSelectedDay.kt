/*
 * Fetches a day's events through reloadForDate, passing the Gmail and Outlook bound flags read
 * from mailState, and its callback writes both the event list and the loaded date.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

/** Reloads events for [date]; the result is applied only if [date] is still the selected day. */
internal suspend fun reloadSelectedDay(
    context: Context,
    date: LocalDate?,
    mailState: State<MailAccountUiState>,
    selectedDate: MutableState<LocalDate>,
    events: MutableState<List<CalendarEvent>>,
    loadedEventsDate: MutableState<LocalDate?>,
) {
    // A null date throws NullPointerException here, so callers must pass a non-null day.
    val selected = date!!
    reloadForDate(
        context,
        selected,
        mailState.value.gmailBound,
        mailState.value.outlookBound,
    ) { all ->
        if (selected == selectedDate.value) {
            // Both fields are set together, so loadedEventsDate always names the day this list
            // came from.
            events.value = all
            loadedEventsDate.value = selected
        }
    }
}
