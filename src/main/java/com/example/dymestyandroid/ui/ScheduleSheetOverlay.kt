/*
 * Renders a bottom sheet for creating or editing a schedule event over a dimmed backdrop, and
 * saves the result through LocalCalendarRepository. Every form value lives in MutableState passed
 * in by the caller: the text fields, switches and picker rows write into it, and the send icon
 * reads it to build either a create or an update call. The date/time and reminder pickers are not
 * drawn here; tapping their rows fills draft states, sets the picker target and flips the
 * show-dialog flags. The sheet closes by setting scheduleEventSheet to null, whether from the
 * backdrop, the close icon or a finished save.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

    /**
     * Keeps no state of its own; the State fields belong to the caller, so each write here (form
     * edits, picker flags, scheduleEventSheet = null) reaches the caller, while sheet fixes
     * whether a save creates or updates an event.
     */
    class ScheduleSheetOverlay(
        private val scheduleEventSheet: MutableState<ScheduleEventSheet?>,
        private val sheet: ScheduleEventSheet,
        private val context: Context,
        private val mailState: State<MailAccountUiState>,
        private val scope: CoroutineScope,
        private val newTitle: MutableState<String>,
        private val newDesc: MutableState<String>,
        private val newAllDay: MutableState<Boolean>,
        private val newEventDate: MutableState<LocalDate>,
        private val newStartHour: MutableState<Int>,
        private val newStartMinute: MutableState<Int>,
        private val dateTimePickerTarget: MutableState<DateTimePickerTarget>,
        private val dateTimeDraft: MutableState<LocalDateTime>,
        private val showDateTimeWheelDialog: MutableState<Boolean>,
        private val newEndHour: MutableState<Int>,
        private val newEndMinute: MutableState<Int>,
        private val newReminderEnabled: MutableState<Boolean>,
        private val draftReminderDateTime: MutableState<LocalDateTime>,
        private val draftReminderLeadMinutes: MutableState<Int>,
        private val reminderPickerResetNonce: MutableIntState,
        private val showReminderPickerDialog: MutableState<Boolean>,
        private val newReminderMinutes: MutableState<Int>,
        private val newReminderDateTime: MutableState<LocalDateTime>,
        private val snackbarHostState: SnackbarHostState,
        private val selectedDate: MutableState<LocalDate>,
        private val calendarEvents: MutableState<List<CalendarEvent>>,
        private val loadedForDate: MutableState<LocalDate?>,
    ) {
        // Draws a full-screen backdrop at 45% black whose tap handler sets scheduleEventSheet to
        // null, closing the sheet; the sheet itself is aligned to the bottom center of that
        // backdrop.
        @Composable
        operator fun invoke() {
            // スケジュール作成・編集シート（下から開く）
            Box(
                modifier = UiUtil
                    .noRippleClick(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) { scheduleEventSheet.value = null },
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The sheet body takes 80% of the backdrop's height, with only the top corners
                // rounded so it sits flush on the bottom edge, and has its own empty tap handler
                // apart from the backdrop's close handler.
                Box(
                    modifier = UiUtil
                        .noRippleClick(
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(0.8f)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 20.dp,
                                        topEnd = 20.dp,
                                        bottomEnd = 0.dp,
                                        bottomStart = 0.dp,
                                    ),
                                ).background(SheetBg),
                        ) {},
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This one scrollState is passed to both the scrollbar wrapper and the
                    // column's verticalScroll, so the two read the same scroll position.
                    val scrollState = rememberScrollState()
                    WithVerticalScrollbar(
                        scrollState = scrollState,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The padding calls come after verticalScroll, so the 20dp sides and top
                        // and the 30dp bottom lie inside the scrolled content and move with it.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .verticalScroll(scrollState)
                                .padding(horizontal = 20.dp)
                                .padding(top = 20.dp)
                                .padding(bottom = 30.dp),
                        ) {
                    // Header row: close icon, title and send icon, pushed to the left edge, centre
                    // and right edge by SpaceBetween.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Closes the sheet without saving; nothing here resets the form states, so
                        // typed values stay in them.
                        Icon(
                            modifier = UiUtil
                                .noRippleClick(Modifier.size(22.dp)) { scheduleEventSheet.value = null },
                            painter = painterResource(R.drawable.baseline_close_24),
                            tint = BrandOnSheet,
                            contentDescription = null,
                        )
                        // The when has no else branch, so Create and Edit are the only cases the
                        // compiler accepts here; a new subclass of ScheduleEventSheet needs a
                        // branch added.
                        Text(
                            text = when (sheet) {
                                is ScheduleEventSheet.Create -> stringResource(R.string.schedule_add_title_short)
                                is ScheduleEventSheet.Edit -> stringResource(R.string.schedule_edit_title_short)
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = BrandOnSheet,
                        )
                        // 送信: タイトル・内容・日時・リマインダーをローカル DB に保存
                        Icon(
                            modifier = UiUtil
                                .noRippleClick(Modifier.size(22.dp)) {
                                    // The account id is read at tap time; a negative id stops the
                                    // save before the title check, so with no account even an
                                    // empty title shows the login snackbar.
                                    val userId = mailState.value.accountId
                                    // The title is trimmed once here, and this trimmed copy is
                                    // what both save paths store.
                                    val title = newTitle.value.trim()
                                    if (userId < 0L) {
                                        // showSnackbar suspends until the snackbar is dismissed,
                                        // so it runs in its own coroutine and the click handler
                                        // returns at once.
                                        scope.launch {
                                            snackbarHostState.showSnackbar(context.getString(R.string.schedule_snackbar_sync_needs_login))
                                        }
                                        return@noRippleClick
                                    }
                                    // An empty trimmed title, such as one of only spaces, makes
                                    // the tap a no-op: no snackbar, and the sheet stays open.
                                    if (title.isEmpty()) return@noRippleClick
                                    // The save runs in a coroutine on scope; title and userId were
                                    // captured before launch, but the other form values are read
                                    // when the coroutine runs.
                                    scope.launch {
                                        // ed is the sheet given to the constructor, not the
                                        // current scheduleEventSheet value, so the branch taken is
                                        // fixed for this instance.
                                        when (val ed = sheet) {
                                            is ScheduleEventSheet.Create -> {
                                                // Returns the new event's id or null; with all-day
                                                // on, the end hour and minute are passed as null,
                                                // while the start hour and minute are passed as
                                                // entered.
                                                val newId = LocalCalendarRepository.createUserEvent(
                                                    userId = userId,
                                                    date = newEventDate.value,
                                                    startHour = newStartHour.value,
                                                    startMinute = newStartMinute.value,
                                                    title = title,
                                                    description = newDesc.value.trim(),
                                                    reminderDateTime = if (newReminderEnabled.value) {
                                                        // When the switch is on, the reminder is set to the
                                                        // date and time chosen in the reminder picker.
                                                        newReminderDateTime.value
                                                    } else {
                                                        // With the switch off no reminder time is passed,
                                                        // whatever newReminderDateTime holds.
                                                        null
                                                    },
                                                    endHour = if (newAllDay.value) null else newEndHour.value,
                                                    endMinute = if (newAllDay.value) null else newEndMinute.value,
                                                    isAllDay = newAllDay.value,
                                                )
                                                // Only when an id came back are alarms rescheduled
                                                // and the calendar moved to the event's date; on
                                                // null nothing is reported, yet the sheet is still
                                                // closed below.
                                                if (newId != null) {
                                                    LocalReminderNotifier.rescheduleAlarms(context)
                                                    selectedDate.value = newEventDate.value
                                                }
                                            }
                                            is ScheduleEventSheet.Edit -> {
                                                // For all-day events the start time is forced to
                                                // 00:00 and the end time is null, e.g. an all-day
                                                // event with start 09:30 is saved starting at 00:00;
                                                // otherwise both times come from the hour and minute
                                                // states.
                                                LocalCalendarRepository.updateEvent(
                                                    eventId = ed.event.id,
                                                    title = title,
                                                    description = newDesc.value.trim(),
                                                    eventDate = newEventDate.value,
                                                    startTime = java.time.LocalTime
                                                        .of(newStartHour.value, newStartMinute.value)
                                                        .let { if (newAllDay.value) java.time.LocalTime.of(0, 0) else it },
                                                    endTime = if (newAllDay.value) null else java.time.LocalTime.of(newEndHour.value, newEndMinute.value),
                                                    isAllDay = newAllDay.value,
                                                )
                                                // A reminder is added only for events whose source
                                                // is LOCAL_USER, with a non-negative account id and
                                                // the reminder switch on; events from other sources
                                                // get no new reminder here.
                                                if (ed.event.source == LocalCalendarRepository.EventSource.LOCAL_USER) {
                                                    val userId = mailState.value.accountId
                                                    if (userId >= 0L && newReminderEnabled.value) {
                                                        // The reminder time is the event's date at its start
                                                        // hour and minute, not newReminderDateTime: an event
                                                        // starting 14:30 gets a reminder at 14:30 on its
                                                        // day, even with all-day on.
                                                        val rt = LocalDateTime.of(newEventDate.value, java.time.LocalTime.of(newStartHour.value, newStartMinute.value))
                                                        LocalReminderRepository.addReminder(userId, ed.event.id, rt)
                                                    }
                                                }
                                                // Runs for every edited event, after the optional
                                                // addReminder call, and is given ed.event, the event
                                                // object carried by the sheet.
                                                LocalCalendarRepository.deleteReminderNotification(ed.event, context)
                                                selectedDate.value = newEventDate.value
                                                // The calendar switches to the edited event's date;
                                                // loadedForDate is cleared and calendarEvents is
                                                // refilled directly for that date, using the userId
                                                // read at tap time.
                                                loadedForDate.value = null
                                                calendarEvents.value = LocalCalendarRepository.getEventsForDate(userId, newEventDate.value)
                                            }
                                        }
                                        // Runs after either branch finishes, including when
                                        // createUserEvent returned null, so a failed create still
                                        // closes the sheet.
                                        scheduleEventSheet.value = null
                                    }
                                },
                            painter = painterResource(R.drawable.outline_send_24),
                            tint = Brand,
                            contentDescription = null,
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.schedule_form_name_optional),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = BrandOnSheet,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Single-line title input writing straight into newTitle; the placeholder
                    // shows while the value is blank, which includes a value of only spaces.
                    BasicTextField(
                        value = newTitle.value,
                        onValueChange = { newTitle.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(SurfaceBg)
                            .padding(12.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(color = BrandOnSheet),
                        singleLine = true,
                        cursorBrush = SolidColor(Brand),
                        decorationBox = { innerTextField ->
                            if (newTitle.value.isBlank()) {
                                Text(
                                    text = context.getString(R.string.schedule_form_enter_title),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = BrandOnSheet,
                                )
                            }
                            innerTextField()
                        },
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.schedule_form_optional_title),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = BrandOnSheet,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Multiline description with a 100dp minimum height; its text is stored
                    // untrimmed in newDesc and trimmed only when saved.
                    BasicTextField(
                        value = newDesc.value,
                        onValueChange = { newDesc.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 100.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(SurfaceBg)
                            .padding(12.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(color = BrandOnSheet),
                        cursorBrush = SolidColor(Brand),
                        decorationBox = { innerTextField ->
                            if (newDesc.value.isBlank()) {
                                Text(
                                    text = context.getString(R.string.schedule_form_desc_placeholder),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = BrandOnSheet,
                                )
                            }
                            innerTextField()
                        },
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = stringResource(R.string.all_day_label),
                            style = MaterialTheme.typography.bodySmall,
                            color = BrandOnSheet,
                        )

                        // Turning all-day on locks the end picker at a shown 23:59 and makes both
                        // save paths send no end time; the end hour and minute states keep their
                        // values, so turning it off shows them again.
                        Switch(
                            checked = newAllDay.value,
                            onCheckedChange = { newAllDay.value = it },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Brand,
                            ),
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // Start and end rows share the width equally; opening one records which end is
                    // edited in dateTimePickerTarget, copies its current value into dateTimeDraft
                    // and sets showDateTimeWheelDialog. Both rows are built on newEventDate, so
                    // the end always shares the start's date.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 開始日時
                        ScheduleDateTimePickerRow(
                            label = stringResource(R.string.schedule_picker_start_label),
                            dateTime = LocalDateTime.of(newEventDate.value, java.time.LocalTime.of(newStartHour.value, newStartMinute.value)),
                            locked = false,
                            onOpenDateTimePicker = {
                                dateTimePickerTarget.value = DateTimePickerTarget.START
                                dateTimeDraft.value = LocalDateTime.of(newEventDate.value, java.time.LocalTime.of(newStartHour.value, newStartMinute.value))
                                showDateTimeWheelDialog.value = true
                            },
                            modifier = Modifier.weight(1f),
                        )
                        // 終了日時（終日のときは 23:59 で固定）
                        ScheduleDateTimePickerRow(
                            label = stringResource(R.string.schedule_picker_end_label),
                            dateTime = LocalDateTime.of(
                                newEventDate.value,
                                if (newAllDay.value) java.time.LocalTime.of(23, 59) else java.time.LocalTime.of(newEndHour.value, newEndMinute.value),
                            ),
                            locked = newAllDay.value,
                            onOpenDateTimePicker = {
                                dateTimePickerTarget.value = DateTimePickerTarget.END
                                val initial = if (newAllDay.value) {
                                    // With all-day on, the draft starts at 23:59 on the event
                                    // date, matching the locked value the row displays.
                                    newEventDate.value.atTime(java.time.LocalTime.of(23, 59))
                                } else {
                                    // Otherwise the draft starts from the stored end hour and
                                    // minute on the event date.
                                    LocalDateTime.of(newEventDate.value, java.time.LocalTime.of(newEndHour.value, newEndMinute.value))
                                }
                                dateTimeDraft.value = initial
                                showDateTimeWheelDialog.value = true
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Hint line under the two picker rows, in the secondary sheet color.
                    Text(
                        text = stringResource(R.string.schedule_form_tap_dt_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = ScheduleOnSheetSecondary,
                    )

                    Spacer(modifier = Modifier.height(8.dp))
                    // リマインダー（新規）：ONの時に日時ピッカー
                    if (scheduleEventSheet.value is ScheduleEventSheet.Create) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                text = context.getString(R.string.notification_reminder),
                                style = MaterialTheme.typography.bodySmall,
                                color = BrandOnSheet,
                            )
                            // The switch only toggles newReminderEnabled; newReminderDateTime
                            // keeps its value either way.
                            Switch(
                                checked = newReminderEnabled.value,
                                onCheckedChange = { newReminderEnabled.value = it },
                                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Brand),
                            )
                        }

                        // The reminder row appears only while the switch is on; tapping it
                        // prepares the picker's draft values, and the committed newReminder states
                        // are not changed here.
                        if (newReminderEnabled.value) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(
                                modifier = UiUtil
                                    .noRippleClick(Modifier.fillMaxWidth()) {
                                        // today is read once here, while LocalDateTime.now() is
                                        // read again in each check below.
                                        val today = LocalDate.now()
                                        val base = newReminderDateTime.value

                                        // The lead-minutes draft starts from the committed
                                        // newReminderMinutes.
                                        draftReminderLeadMinutes.value = newReminderMinutes.value
                                        // If the saved reminder time has passed, the base becomes
                                        // now plus max(minutes, 1) + 1 minutes: with 10 minutes at
                                        // 09:00 that is 09:11, and with 0 minutes 09:02; a future
                                        // time is kept as it is.
                                        val calcBase = if (base.isBefore(LocalDateTime.now())) {
                                            val minsLater = (newReminderMinutes.value.coerceAtLeast(1) + 1)
                                            LocalDateTime.now().plusMinutes(minsLater.toLong())
                                        } else {
                                            base
                                        }
                                        // A base whose date is before today is moved onto today's
                                        // date with its time kept, by setting year, month and day
                                        // one after another.
                                        val adjustedBase = if (calcBase.toLocalDate().isBefore(today)) {
                                            calcBase.withYear(today.year).withMonth(today.monthValue).withDayOfMonth(today.dayOfMonth)
                                        } else {
                                            calcBase
                                        }
                                        // For a past base whose adjusted date lands after today,
                                        // the draft is midnight of that day: now 23:55 with 10
                                        // minutes gives 00:06 tomorrow, so the draft is 00:00
                                        // tomorrow; in every other case the draft is adjustedBase.
                                        draftReminderDateTime.value =
                                            if (base.isBefore(LocalDateTime.now())) {
                                                if (adjustedBase.toLocalDate().isAfter(LocalDate.now())) adjustedBase.with(java.time.LocalTime.of(0, 0)) else adjustedBase
                                            } else {
                                                adjustedBase
                                            }
                                        // The nonce is bumped on each opening, just before the
                                        // dialog flag is set, so anything reading it sees a new
                                        // value for every opening.
                                        reminderPickerResetNonce.intValue++
                                        showReminderPickerDialog.value = true
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    text = context.getString(R.string.notification_reminder),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = BrandOnSheet,
                                )

                                // Shows the committed newReminderDateTime, not the draft; when the
                                // weekday formatter returns null, the repository's reminder
                                // notification format is used.
                                Text(
                                    text = ScheduleListDateTimeFormatting.formatDateTimeWithWeekdayLabel(context, newReminderDateTime.value)
                                        ?: LocalCalendarRepository.formatLocalDateTimeForReminderNotification(context, newReminderDateTime.value),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = ScheduleOnSheetSecondary,
                                )
                            }
                        }
                    }

                    // Closing gap after the last field, added on top of the column's 30dp bottom
                    // padding.
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
            }
        }
    }
}
