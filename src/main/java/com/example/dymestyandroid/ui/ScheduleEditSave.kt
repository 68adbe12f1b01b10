/*
 * Saves an edited calendar event and refreshes the schedule screen around it. It works out the
 * event's original date, then runs updateCalendarEvent on the IO dispatcher and logs the result.
 * On success it closes the edit sheet, moves the selection to the edited date and reloads that
 * day's events. It then marks the event dirty for cloud sync and reloads again. Compose state
 * holders passed in are written to directly, and the Ref.IntRef time fields are read once through
 * element.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.ScheduleOpLog
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import com.example.dymestyandroid.utils.ToastUtils
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun saveScheduleEdit(
    context: Context,
    editEvent: CalendarEvent,
    titleSaved: String,
    editDate: LocalDate,
    editStartHour: Ref.IntRef,
    editStartMinute: Ref.IntRef,
    editEndHour: Ref.IntRef,
    editEndMinute: Ref.IntRef,
    reminderDeltaMinutes: Int?,
    newDesc: MutableState<String>,
    newAllDay: MutableState<Boolean>,
    scheduleEventSheet: MutableState<ScheduleEventSheet?>,
    selectedDate: MutableState<LocalDate>,
    mailState: State<MailAccountUiState>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>
) {
    // All-day events are stored in UTC, timed events in the device zone
    val originalDate = if (editEvent.allDay) {
        Instant.ofEpochMilli(editEvent.begin)
            .atZone(ZoneOffset.UTC)
            .toLocalDate()
    } else {
        Instant.ofEpochMilli(editEvent.begin)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
    }
    // A null id means the update failed. A non-null id counts as success and identifies the event
    // for the sync step.
    val changedId = withContext(Dispatchers.IO) {
        updateCalendarEvent(
            context = context,
            eventId = editEvent.eventId,
            originalCalendarId = editEvent.calendarId,
            title = titleSaved,
            description = newDesc.value,
            dateToSend = editDate,
            isAllDay = newAllDay.value,
            startHour = editStartHour.element,
            startMinute = editStartMinute.element,
            endHour = editEndHour.element,
            endMinute = editEndMinute.element,
            reminderDeltaMinutes = reminderDeltaMinutes,
            original = editEvent,
            originalDateLocal = originalDate
        )
    }
    ScheduleOpLog.log(
        context = context,
        opType = "update",
        outcome = if (changedId != null) "ok" else "fail",
        source = "ui",
        eventId = changedId,
        titlePreview = titleSaved
    )
    // Returning early on failure leaves the sheet open and the shown list unchanged, so the user
    // can retry the edit.
    if (changedId == null) {
        Timber.tag("ScheduleScreen").w("%s", context.getString(R.string.calendar_update_failed))
        ToastUtils.showShort(context, R.string.calendar_update_failed)
        return
    }
    Timber.tag("ScheduleScreen").i("%s", context.getString(R.string.calendar_update_success))
    scheduleEventSheet.value = null
    // The selection follows the edited date, so an event moved to another day is shown on the day
    // it now falls.
    if (editDate != selectedDate.value) {
        selectedDate.value = editDate
    }
    // These binding flags are read once for the first reload. The second reload reads them again
    // after the delay.
    val gBound = mailState.value.gmailBound
    val oBound = mailState.value.outlookBound
    reloadForDate(
        context = context,
        date = editDate,
        gmailBound = gBound,
        outlookBound = oBound
    ) { list ->
        if (editDate == selectedDate.value) {
            // The list is applied only if editDate is still selected when the reload finishes, so
            // a late result never replaces another day's list.
            calendarEvents.value = list
            loadedForDate.value = editDate
        }
    }
    // Rejections are held here and reported only after the second reload has run.
    val cloudRejections = ScheduleCloudSync.markDirtyAfterEdit(
        context = context,
        eventId = changedId
    )
    // Reload again once the cloud sync has marked the event dirty
    delay(150)
    reloadForDate(
        context = context,
        date = editDate,
        gmailBound = mailState.value.gmailBound,
        outlookBound = mailState.value.outlookBound
    ) { list ->
        if (editDate == selectedDate.value) {
            calendarEvents.value = list
            loadedForDate.value = editDate
        }
    }
    if (cloudRejections.isNotEmpty()) {
        logScheduleCloudRejected(context, cloudRejections)
    }
}
