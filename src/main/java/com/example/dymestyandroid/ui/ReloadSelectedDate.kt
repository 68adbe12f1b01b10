/*
 * Reloads events for the date that was captured when the change was observed, passing the current
 * Gmail and Outlook bound flags from the mail state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate

suspend fun reloadSelectedDate(
    context: Context,
    observerDate: LocalDate,
    mailState: State<MailAccountUiState>,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
) {
    val date = observerDate
    reloadForDate(
        context = context,
        date = date,
        gmailBound = mailState.value.gmailBound,
        outlookBound = mailState.value.outlookBound,
    ) { loaded ->
        // Ignore stale loads if user navigated away.
        if (date == selectedDate.value) {
            calendarEvents.value = loaded
            // loadedForDate is set in the same branch as the events, so it always names the day
            // the shown list belongs to.
            loadedForDate.value = date
        }
    }
}
