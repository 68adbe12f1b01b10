/*
 * Renders the body of the add/edit event sheet as a scrollable form whose every field lives in
 * MutableState holders passed in by the caller, so this code only reads and writes them. Date-time
 * and reminder pickers are not drawn here: tapping a chip or the reminder opens one by seeding a
 * draft value and target first and then raising a show flag. Save branches on the sheet variant.
 * Add picks a writable calendar, inserts right away, closes the sheet, moves the selected date and
 * reloads events on the IO dispatcher. Edit normalizes times into locals and hands everything to a
 * launched update.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.calendar.getBestWritableCalendarIdForUserEvent
import com.example.dymestyandroid.diag.ScheduleOpLog
import com.example.dymestyandroid.ui.components.common.AppTextField
import com.example.dymestyandroid.ui.theme.ButtonGray
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Needs BoxScope only as its receiver; all form, dialog, sheet and cache state is owned by the
 * caller and changed in place, so closing the sheet or moving the selected date here is seen by
 * the caller at once.
 */
@Composable
internal fun BoxScope.ScheduleScreenBoxContent(
    // ---- 滚动状态 ----
    scrollState: ScrollState,
    sheet: ScheduleEventSheet,
    context: Context,
    mailState: State<MailAccountUiState>,
    scope: CoroutineScope,
    // ---- 表单字段状态（来自 ScheduleScreen）----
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
    // ---- 选中日期（保存后定位会用到）----
    selectedDate: MutableState<LocalDate>,
    // ---- 保存后要关闭的 sheet 状态 ----
    scheduleEventSheet: MutableState<ScheduleEventSheet?>,
    // ---- 事件缓存与最后一次加载的日期 ----
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content; the
    // caller keeps scrollState, so the position is not owned by this composable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The when has no else branch, so it compiles only because Add and Edit cover every
        // ScheduleEventSheet; a new variant would have to be handled here and in the Save handler.
        Text(
            text = when (sheet) {
                is ScheduleEventSheet.Add -> stringResource(R.string.app_new_event)
                is ScheduleEventSheet.Edit -> stringResource(R.string.app_edit)
            },
            modifier = Modifier.fillMaxWidth(),
            color = Brand,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // A blank title is accepted while typing; Save swaps it for the generic event string
        // rather than rejecting it.
        AppTextField(
            value = newTitle.value,
            onValueChange = { newTitle.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.app_title),
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        // Multi-line with no line cap; the text is saved exactly as typed, with no blank fallback
        // like the title has.
        AppTextField(
            value = newDesc.value,
            onValueChange = { newDesc.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.calendar_description),
            singleLine = false,
            maxLines = Int.MAX_VALUE
        )
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggling all-day only flips the flag; the start and end hour and minute values are
            // kept, so unticking shows the earlier times again.
            Checkbox(
                checked = newAllDay.value,
                onCheckedChange = { newAllDay.value = it },
                modifier = Modifier.size(22.dp),
                colors = CheckboxDefaults.colors(checkedColor = Brand, uncheckedColor = Brand.copy(alpha = 0.5f))
            )
            Spacer(Modifier.width(3.dp))
            Text(
                text = stringResource(R.string.calendar_all_day),
                color = Brand,
                fontSize = 14.sp
            )
        }
        // The time rows exist only for timed events; for all-day events the hidden hour and minute
        // values still feed the insert call on Save.
        if (!newAllDay.value) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.calendar_start_time),
                    modifier = Modifier.width(108.dp),
                    color = Brand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // LocalTime.of throws unless the hour is 0..23 and the minute is 0..59, so the
                // state holders must stay in those ranges. On tap, the target is set to START and
                // the draft is seeded from the current start before the show flag is raised, so
                // both are in place when the dialog opens.
                DateTimeChipRow(
                    dateTime = LocalDateTime.of(
                        newEventDate.value,
                        LocalTime.of(newStartHour.value, newStartMinute.value)
                    ),
                    onClick = {
                        dateTimePickerTarget.value = DateTimePickerTarget.START
                        dateTimeDraft.value = LocalDateTime.of(
                            newEventDate.value,
                            LocalTime.of(newStartHour.value, newStartMinute.value)
                        )
                        showDateTimeWheelDialog.value = true
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.calendar_end_time),
                    modifier = Modifier.width(108.dp),
                    color = Brand,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The end shares newEventDate with the start, so there is no separate end date; an
                // end earlier than the start on the same day can be shown here and is only
                // reordered by the normalization on Save.
                DateTimeChipRow(
                    dateTime = LocalDateTime.of(
                        newEventDate.value,
                        LocalTime.of(newEndHour.value, newEndMinute.value)
                    ),
                    onClick = {
                        dateTimePickerTarget.value = DateTimePickerTarget.END
                        dateTimeDraft.value = LocalDateTime.of(
                            newEventDate.value,
                            LocalTime.of(newEndHour.value, newEndMinute.value)
                        )
                        showDateTimeWheelDialog.value = true
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // SpaceBetween pushes the switch to the far end, with the fixed-width label on the left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = context.getString(R.string.reminder),
                modifier = Modifier.width(108.dp),
                color = Brand,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Turning the reminder on opens the picker at once; turning it off clears
            // newReminderMinutes and closes the picker but leaves newReminderDateTime as it was,
            // so turning it on again reseeds from the event start rather than the old time.
            Switch(
                checked = newReminderEnabled.value,
                onCheckedChange = { enabled ->
                    newReminderEnabled.value = enabled
                    if (enabled) {
                        // The base is the event start as the reminder logic sees it, taken from
                        // the current form values and the all-day flag.
                        val base = reminderBaseStartDateTime(
                            eventDate = newEventDate.value,
                            allDay = newAllDay.value,
                            startHour = newStartHour.value,
                            startMinute = newStartMinute.value
                        )
                        // Reminder editing: preset + one-shot local draft.
                        draftReminderDateTime.value = base
                        // The draft was just set to base, so the preset lead here is computed for
                        // a reminder placed exactly at the start.
                        draftReminderLeadMinutes.value = reminderPresetLeadMinutes(draftReminderDateTime.value, base)
                        // The nonce is increased on every opening, so each open gets a new value
                        // even when the draft equals the previous one.
                        reminderPickerResetNonce.intValue = reminderPickerResetNonce.intValue + 1
                        showReminderPickerDialog.value = true
                    } else {
                        // Save decides from newReminderEnabled, not from this field, so after
                        // switching off, the reminder minutes sent on Save are null either way.
                        newReminderMinutes.value = null
                        showReminderPickerDialog.value = false
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = PrimaryBlue,
                    checkedBorderColor = PrimaryBlue,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = ButtonGray,
                    uncheckedBorderColor = ButtonGray
                )
            )
        }
        // Shows the stored absolute reminder time in the device's local form, for example
        // 2024-05-01 09:45, formatted with the pattern on each recomposition.
        if (newReminderEnabled.value) {
            Spacer(Modifier.height(6.dp))
            // 展示“绝对时间”（本地时区）
            Text(
                text = newReminderDateTime.value.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                color = Brand,
                fontSize = 16.sp,
                modifier = with(UiUtil) {
                    // Reopening from the shown time seeds the draft with the saved reminder
                    // instead of the start, while the lead is measured against the current start;
                    // if the start changed after the reminder was picked, the preset lead follows
                    // the new start.
                    Modifier.noRippleClick {
                        // Reminder editing uses its own local draft copy.
                        val base = reminderBaseStartDateTime(
                            eventDate = newEventDate.value,
                            allDay = newAllDay.value,
                            startHour = newStartHour.value,
                            startMinute = newStartMinute.value
                        )
                        draftReminderDateTime.value = newReminderDateTime.value
                        draftReminderLeadMinutes.value = reminderPresetLeadMinutes(draftReminderDateTime.value, base)
                        reminderPickerResetNonce.intValue = reminderPickerResetNonce.intValue + 1
                        showReminderPickerDialog.value = true
                    }
                }
            )
        }
        Spacer(Modifier.height(14.dp))
        // All Save work starts on the main thread inside the click: choosing a calendar and
        // inserting run directly, and only reloads, updates and snackbars are launched.
        PrimaryFullButton(
            text = stringResource(R.string.common_save),
            onClick = {
                when (sheet) {
                    is ScheduleEventSheet.Add -> {
                        // 插入模式：选可写日历
                        val calId = getBestWritableCalendarIdForUserEvent(
                            context,
                            gmailBound = mailState.value.gmailBound
                        )
                        // The calendar choice depends on whether Gmail is bound, and it is read
                        // from mailState at click time.
                        Timber.tag("ScheduleScreen").d("Selected calendar ID = $calId")

                        // With no writable calendar nothing is inserted and the sheet stays open;
                        // only the snackbar tells the user.
                        if (calId == null) {
                            Timber.tag("ScheduleScreen").e("❌ 没有可用的日历")
                            Timber.tag("ScheduleScreen").w("%s", "No writable calendar found. Please add a Google account or local calendar.")
                            scope.launch { showNoCalendarMessage(snackbarHostState, context) }
                            // The label returns from the onClick lambda only, so the composable
                            // itself is not left.
                            return@PrimaryFullButton
                        }
                        Timber.tag("ScheduleScreen").d(
                            "准备插入事件: calId=$calId, title='${newTitle.value}', " +
                                    "date=${selectedDate.value}, allDay=${newAllDay.value}"
                        )

                        // For Add the normalized times are written back into the form state, so
                        // the chips show the corrected order even if the insert fails afterwards;
                        // Edit keeps them in locals instead.
                        if (!newAllDay.value) {
                            val (s, e) = normalizeStartEndStrictOrder(
                                EventTimeHm(newStartHour.value, newStartMinute.value),
                                EventTimeHm(newEndHour.value, newEndMinute.value)
                            )
                            newStartHour.value = s.hour
                            newStartMinute.value = s.minute
                            newEndHour.value = e.hour
                            newEndMinute.value = e.minute
                        }

                        // The fallback title is also what gets logged and used for the event, so a
                        // blank entry never reaches the insert.
                        val safeTitle = newTitle.value.ifBlank { context.getString(R.string.event) }
                        // Computed after normalization, so the reminder lead is measured from the
                        // start that is actually inserted.
                        val startDtTmp = reminderBaseStartDateTime(
                            eventDate = newEventDate.value,
                            allDay = newAllDay.value,
                            startHour = newStartHour.value,
                            startMinute = newStartMinute.value
                        )
                        val reminderMinutesForInsert: Int? =
                            if (newReminderEnabled.value) {
                                // Lead is reminder-to-start in whole minutes, truncated, and a
                                // reminder after the start becomes 0. For example, a reminder at
                                // 09:45 with a start at 10:00 gives 15, and a reminder at 10:05
                                // gives 0. For all-day events the lead is measured from the
                                // all-day start.
                                Duration.between(newReminderDateTime.value, startDtTmp)
                                    .toMinutes().coerceAtLeast(0).toInt()
                            } else null

                        // Returns the new event id, or null when the insert fails; the result
                        // picks the success or failure path below.
                        val eventId = insertEventDirect(
                            context = context,
                            calendarId = calId,
                            title = safeTitle,
                            description = newDesc.value,
                            dateIn = newEventDate.value,
                            allDay = newAllDay.value,
                            startHourIn = newStartHour.value,
                            startMinuteIn = newStartMinute.value,
                            endHour = newEndHour.value,
                            endMinute = newEndMinute.value,
                            reminderMinutesBefore = reminderMinutesForInsert,
                            useDefaultIfNull = true,
                            gmailBound = mailState.value.gmailBound
                        )

                        Timber.tag("ScheduleScreen").d("插入结果: eventId=$eventId")

                        // The operation is logged for both outcomes, with the title preview taken
                        // from the fallback-applied title.
                        ScheduleOpLog.log(context, "create", if (eventId != null) "ok" else "fail", source = "ui", eventId = eventId, titlePreview = safeTitle)

                        // On success the steps run in order: close the sheet, move the selected
                        // date, reload in the background, then track creation; the two launches
                        // run independently of each other.
                        if (eventId != null) {
                            scheduleEventSheet.value = null
                            Timber.tag("ScheduleScreen").i(context.getString(R.string.calendar_add_success))

                            // ADD 成功后定位到新事件日期
                            if (newEventDate.value != selectedDate.value) {
                                // The write happens only when the date differs, which avoids an
                                // extra state change when the event is on the day already shown.
                                selectedDate.value = newEventDate.value
                            }

                            // 后台刷新（不会卡 UI）
                            scope.launch(Dispatchers.IO) {
                                // The cache and loaded-date holders are passed in so the reload
                                // can refresh the list for the new event's date; it runs on the IO
                                // dispatcher so the click handler does not wait for it.
                                reloadEventsForNewEventDate(context = context, mailState = mailState, newEventDate = newEventDate, selectedDate = selectedDate, calendarEvents = calendarEvents, loadedForDate = loadedForDate)
                            }

                            scope.launch { trackNewEventCreated(context, eventId) }
                        } else {
                            // On failure the sheet stays open with the user's input intact, and a
                            // snackbar reports the failure.
                            Timber.tag("ScheduleScreen").w(context.getString(R.string.calendar_add_failed))
                            scope.launch { showAddFailedSnackbar(snackbarHostState, context) }
                        }
                    }
                    is ScheduleEventSheet.Edit -> {
                        // ===== 编辑模式：更新 =====
                        val ev = sheet.event

                        // 先做“严格顺序”时间归一化
                        var sHour = newStartHour.value
                        // The times are copied into locals so that, for Edit, normalization never
                        // writes back into the form state.
                        var sMin  = newStartMinute.value
                        var eHour = newEndHour.value
                        var eMin  = newEndMinute.value

                        // All-day edits skip reordering, and the raw hour and minute values are
                        // passed on unchanged.
                        if (!newAllDay.value) {
                            val (s, e) = normalizeStartEndStrictOrder(
                                EventTimeHm(sHour, sMin),
                                EventTimeHm(eHour, eMin)
                            )
                            sHour = s.hour; sMin = s.minute
                            eHour = e.hour; eMin = e.minute
                        }

                        // The blank-title fallback is the same as in the Add branch.
                        val safeTitle = newTitle.value.ifBlank { context.getString(R.string.event) }
                        // The date is captured once at click time, so later form edits do not
                        // change what this update sends.
                        val date = newEventDate.value
                        // 计算提醒分钟数（与 ADD 分支保持一致）
                        val startDtTmpEdit = reminderBaseStartDateTime(
                            eventDate = date,
                            allDay = newAllDay.value,
                            startHour = sHour,
                            startMinute = sMin
                        )
                        // Same rule as Add: a reminder at 08:30 with a start at 09:00 gives 30, a
                        // reminder at or after the start gives 0, and a disabled reminder gives
                        // null.
                        val reminderMinutesForUpdate: Int? =
                            if (newReminderEnabled.value)
                                Duration.between(newReminderDateTime.value, startDtTmpEdit)
                                    .toMinutes()
                                    .coerceAtLeast(0).toInt()
                            else null

                        // 更新事件（字段以本地变量为准）
                        scope.launch {
                            // The times, title, date and reminder are passed as values fixed at
                            // click time, but the description and all-day flag are passed as
                            // holders, so they are read when the coroutine runs; the sheet,
                            // selected-date and cache holders go along so the update can act on
                            // them.
                            updateEditedEvent(ev = ev, context = context, safeTitle = safeTitle,
                                snackbarHostState = snackbarHostState, date = date,
                                startHour = sHour, startMinute = sMin, endHour = eHour, endMinute = eMin,
                                reminderMinutesForUpdate = reminderMinutesForUpdate, safeDesc = newDesc,
                                allDay = newAllDay, scheduleEventSheet = scheduleEventSheet, selectedDate = selectedDate,
                                mailState = mailState, calendarEvents = calendarEvents, loadedForDate = loadedForDate)
                        }
                    }
                }
            }
        )
        Spacer(Modifier.height(10.dp))
        // Cancel only clears the sheet state; no form field is reset here, so whoever opens the
        // sheet next decides what the fields start with.
        OutlinedButton(
            onClick = { scheduleEventSheet.value = null },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand),
            border = BorderStroke(1.dp, DividerColor)
        ) { with(ScheduleCancelButtonLabel(context)) { invoke() } }
    }
}
