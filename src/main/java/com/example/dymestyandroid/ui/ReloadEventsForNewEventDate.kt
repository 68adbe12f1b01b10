package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate

/** 新規イベントの日付でイベントを再読み込みし、選択中の日付と一致すれば反映する */
internal suspend fun reloadEventsForNewEventDate(
    context: Context,
    mailState: State<MailAccountUiState>,
    newEventDate: MutableState<LocalDate>,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>
) {
    // The date is read once, so the reload uses the date current at call time even if it changes
    // meanwhile.
    val date = newEventDate.value
    reloadForDate(context, date, mailState.value.gmailBound, mailState.value.outlookBound) { list ->
        if (date == selectedDate.value) {
            // Results apply only when the loaded date is the selected date; otherwise the
            // shown list stays as is.
            calendarEvents.value = list
            loadedForDate.value = date
        }
    }
}
