package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/** カレンダーイベントを更新 */
internal suspend fun updateCalendarEventFromEditor(
    context: Context,
    editEvent: CalendarEvent,
    titleSaved: String,
    editDate: LocalDate,
    editStartHour: Ref.IntRef,
    editStartMinute: Ref.IntRef,
    editEndHour: Ref.IntRef,
    editEndMinute: Ref.IntRef,
    reminderDeltaMinutes: Int?,
    fingerprintAnchorDate: LocalDate,
    newDesc: MutableState<String>,
    newAllDay: MutableState<Boolean>
): Long? =
    updateCalendarEvent(
        context = context,
        eventId = editEvent.eventId,
        calendarId = editEvent.calendarId,
        title = titleSaved,
        description = newDesc.value,
        date = editDate,
        allDay = newAllDay.value,
        startHour = editStartHour.element,
        startMinute = editStartMinute.element,
        endHour = editEndHour.element,
        endMinute = editEndMinute.element,
        reminderDeltaMinutes = reminderDeltaMinutes,
        contractSourceEvent = editEvent,
        cloudFingerprintAnchorDate = fingerprintAnchorDate
    )
