/*
 * Small shared pieces of the schedule screen: its page and sheet colours, the picker target, the
 * time helpers of the add/edit sheet (strict start/end order, reminder base and preset lead), the
 * date-time chip, the add label, the sheet and reminder dialog hosts, snackbars and the cloud
 * rejection report.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.ui.theme.BackgroundPrimary
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.theme.InputBackground
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import com.example.dymestyandroid.utils.ToastUtils
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/** Page behind the calendar and the task list. */
internal val PageBg = BackgroundPrimary

/** Event sheet, date-time wheel and reminder picker dialogs. */
internal val SheetBg = Color.White

/** Text fields inside the event sheet. */
internal val SurfaceBg = InputBackground

/** Secondary labels (cancel, hints). */
internal val TextMuted = Color(0xFF94A3B8)

/** Hints and secondary values inside the event sheet. */
internal val ScheduleOnSheetSecondary = Color(0xFF64748B)

/** Fill of the timed event bars in the day timeline. */
internal val DayTimelineEventBarBrush = Brush.horizontalGradient(listOf(Brand, Brand.copy(alpha = 0.78f)))

/** Earliest date-time the wheels offer. */
internal val PickerMinDateTime: LocalDateTime = LocalDateTime.of(2000, 1, 1, 0, 0)

/** Which end of the event the date-time wheel edits. */
internal enum class DateTimePickerTarget { START, END }

/**
 * End strictly after start: an end at or before the start moves to one hour after it (at most
 * 23:59); a start of 23:59 moves back one minute.
 */
internal fun normalizeStartEndStrictOrder(start: EventTimeHm, end: EventTimeHm): Pair<EventTimeHm, EventTimeHm> {
    val s = start.totalMinutes
    val e = end.totalMinutes
    if (e > s) return EventTimeHm(s / 60, s % 60) to EventTimeHm(e / 60, e % 60)
    val startMin = s.coerceAtMost(23 * 60 + 58)
    val endMin = (startMin + 60).coerceAtMost(23 * 60 + 59)
    return EventTimeHm(startMin / 60, startMin % 60) to EventTimeHm(endMin / 60, endMin % 60)
}

/** The moment reminders are measured from: the start time, or 09:00 for all-day events. */
internal fun reminderBaseStartDateTime(eventDate: LocalDate, allDay: Boolean, startHour: Int, startMinute: Int): LocalDateTime =
    if (allDay) eventDate.atTime(9, 0) else eventDate.atTime(startHour.coerceIn(0, 23), startMinute.coerceIn(0, 59))

private val ReminderPresetLeads = listOf(0, 5, 10, 15, 30, 60, 120, 1440)

/** Lead of [reminder] before [base] in minutes when it is one of the presets, else null. */
internal fun reminderPresetLeadMinutes(reminder: LocalDateTime, base: LocalDateTime): Int? {
    val lead = Duration.between(reminder, base).toMinutes()
    return lead.toInt().takeIf { lead in 0..Int.MAX_VALUE && it in ReminderPresetLeads }
}

/** Start and end labels of an all-day event ("00:00" - "23:59" of its UTC day). */
internal fun allDayLocalDisplayTimes(begin: Long): Pair<String, String> {
    val day = Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()
    val f = DateTimeFormatter.ofPattern("HH:mm")
    return day.atStartOfDay().format(f) to day.atTime(LocalTime.of(23, 59)).format(f)
}

/** Mail provider icon of an event, only while that provider is bound. */
internal fun scheduleEventMailProviderIcon(event: CalendarEvent, gmailBound: Boolean, outlookBound: Boolean): ImportedScheduleSource? =
    when (event.importedSource ?: event.displayCloudProvider) {
        ImportedScheduleSource.GOOGLE -> ImportedScheduleSource.GOOGLE.takeIf { gmailBound }
        ImportedScheduleSource.OUTLOOK -> ImportedScheduleSource.OUTLOOK.takeIf { outlookBound }
        null -> null
    }

/** Tappable date-time chip of the event sheet. */
@Composable
internal fun DateTimeChipRow(dateTime: LocalDateTime, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = with(UiUtil) {
            modifier
                .clip(RoundedCornerShape(12.dp))
                .background(SurfaceBg)
                .border(BorderStroke(1.dp, DividerColor), RoundedCornerShape(12.dp))
                .noRippleClick(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm")),
            color = Brand,
            fontSize = 15.sp,
        )
    }
}

/** "+" of the round add button in the header row. */
@Composable
internal fun ScheduleScreenAddLabel() {
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = "addScheduleButton",
        modifier = Modifier.testTag("schedule_add"),
    )
}

/** Host of the add/edit sheet inside its dialog: a scrolling sheet over the lower screen. */
@Composable
internal fun ScheduleEventSheetContent(
    scheduleEventSheet: MutableState<ScheduleEventSheet?>,
    sheet: ScheduleEventSheet,
    context: Context,
    mailState: State<MailAccountUiState>,
    scope: CoroutineScope,
    newTitle: MutableState<String>,
    newDesc: MutableState<String>,
    newAllDay: MutableState<Boolean>,
    newEventDate: MutableState<LocalDate>,
    newStartHour: MutableState<Int>,
    newStartMinute: MutableState<Int>,
    dateTimePickerTarget: MutableState<DateTimePickerTarget>,
    dateTimeDraft: MutableState<LocalDateTime>,
    showDateTimeWheelDialog: MutableState<Boolean>,
    newEndHour: MutableState<Int>,
    newEndMinute: MutableState<Int>,
    newReminderEnabled: MutableState<Boolean>,
    draftReminderDateTime: MutableState<LocalDateTime>,
    draftReminderLeadMinutes: MutableState<Int?>,
    reminderPickerResetNonce: MutableIntState,
    showReminderPickerDialog: MutableState<Boolean>,
    newReminderMinutes: MutableState<Int?>,
    newReminderDateTime: MutableState<LocalDateTime>,
    snackbarHostState: SnackbarHostState,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.86f)
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(SheetBg),
    ) {
        ScheduleScreenBoxContent(
            scrollState = rememberScrollState(),
            sheet = sheet,
            context = context,
            mailState = mailState,
            scope = scope,
            newTitle = newTitle,
            newDesc = newDesc,
            newAllDay = newAllDay,
            newEventDate = newEventDate,
            newStartHour = newStartHour,
            newStartMinute = newStartMinute,
            dateTimePickerTarget = dateTimePickerTarget,
            dateTimeDraft = dateTimeDraft,
            showDateTimeWheelDialog = showDateTimeWheelDialog,
            newEndHour = newEndHour,
            newEndMinute = newEndMinute,
            newReminderEnabled = newReminderEnabled,
            draftReminderDateTime = draftReminderDateTime,
            draftReminderLeadMinutes = draftReminderLeadMinutes,
            reminderPickerResetNonce = reminderPickerResetNonce,
            showReminderPickerDialog = showReminderPickerDialog,
            newReminderMinutes = newReminderMinutes,
            newReminderDateTime = newReminderDateTime,
            snackbarHostState = snackbarHostState,
            selectedDate = selectedDate,
            scheduleEventSheet = scheduleEventSheet,
            calendarEvents = calendarEvents,
            loadedForDate = loadedForDate,
        )
    }
}

/** Saves the edit sheet: the time fields go to [saveScheduleEdit] as it takes them. */
internal suspend fun updateEditedEvent(
    ev: CalendarEvent,
    context: Context,
    safeTitle: String,
    snackbarHostState: SnackbarHostState,
    date: LocalDate,
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    reminderMinutesForUpdate: Int?,
    safeDesc: MutableState<String>,
    allDay: MutableState<Boolean>,
    scheduleEventSheet: MutableState<ScheduleEventSheet?>,
    selectedDate: MutableState<LocalDate>,
    mailState: State<MailAccountUiState>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
) {
    Timber.tag("ScheduleScreen").d("update event %d snackbar=%s", ev.eventId, snackbarHostState.currentSnackbarData != null)
    saveScheduleEdit(
        context = context,
        editEvent = ev,
        titleSaved = safeTitle,
        editDate = date,
        editStartHour = Ref.IntRef().apply { element = startHour },
        editStartMinute = Ref.IntRef().apply { element = startMinute },
        editEndHour = Ref.IntRef().apply { element = endHour },
        editEndMinute = Ref.IntRef().apply { element = endMinute },
        reminderDeltaMinutes = reminderMinutesForUpdate,
        newDesc = safeDesc,
        newAllDay = allDay,
        scheduleEventSheet = scheduleEventSheet,
        selectedDate = selectedDate,
        mailState = mailState,
        calendarEvents = calendarEvents,
        loadedForDate = loadedForDate,
    )
}

/** No writable calendar to insert into. */
internal suspend fun showNoCalendarMessage(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.calendar_add_failed))
}

/** Reports cloud push rejections of a schedule change. */
internal fun logScheduleCloudRejected(context: Context, rejected: List<String>) {
    Timber.tag("ScheduleScreen").w("schedule cloud rejected: %s", rejected.joinToString(" | "))
    ToastUtils.showShort(context, context.getString(R.string.schedule_cloud_sync_rejected_hint) + ": " + rejected.first())
}
