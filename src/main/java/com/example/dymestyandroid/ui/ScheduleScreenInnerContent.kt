/*
 * Builds the schedule screen body from state that the caller owns. A full-size column fills its
 * weighted area with either the year-zoom calendar strip or the month layout, depending on
 * calendarViewMode. Up to three dialogs can follow it: the event sheet, the reminder picker and
 * the date-time wheel. Each dialog is shown while its own state is set and clears that state when
 * dismissed. Every child gets the same MutableState instances, so a value written in one dialog,
 * such as newEventDate or the start time, is what the others read on their next recomposition.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.coerceAtMost

/**
 * Holds references to state, not snapshots of it. Reading .value inside invoke subscribes this
 * composition to those states, so a write through any other holder of the same instance recomposes
 * this content. The plain values (today, hasCalPerm, displayEvents) stay fixed for the life of an
 * instance, so the caller must build a new instance to change them.
 */
internal class ScheduleScreenInnerContent(
    private val today: LocalDate,
    private val selectDateDebounced: (LocalDate) -> Unit,
    private val hasCalPerm: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val calendarViewMode: MutableState<CalendarZoomMode>,
    private val selectedDate: MutableState<LocalDate>,
    private val calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
    private val loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    private val monthListScrolling: MutableState<Boolean>,
    private val yearListScrolling: MutableState<Boolean>,
    private val monthJumpTarget: MutableState<LocalDate?>,
    private val visibleMonthStart: MutableState<LocalDate>,
    private val displayEvents: List<CalendarEvent>,
    private val reloadSelectedDayEvents: () -> Unit,
    private val onScheduleEventDeleted: (CalendarEvent) -> Unit,
    private val mailState: State<MailAccountUiState>,
    private val scheduleEventSheet: MutableState<ScheduleEventSheet?>,
    private val deletingEventId: MutableState<Long?>,
    private val pendingDetailFromFocus: MutableState<CalendarEvent?>,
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
    private val draftReminderLeadMinutes: MutableState<Int?>,
    private val reminderPickerResetNonce: MutableIntState,
    private val showReminderPickerDialog: MutableState<Boolean>,
    private val newReminderMinutes: MutableState<Int?>,
    private val newReminderDateTime: MutableState<LocalDateTime>,
    private val snackbarHostState: SnackbarHostState,
    private val calendarEvents: MutableState<List<CalendarEvent>>,
    private val loadedForDate: MutableState<LocalDate?>,
    private val newReminderLeadMinutes: MutableState<Int?>,
) {

    // As an operator, callers write ScheduleScreenInnerContent(...)(innerPadding). The padding is
    // usually the scaffold's inner padding.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Background comes before padding in the chain, so PageBg also paints the inset area that
        // the padding reserves, while the children are laid out inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBg)
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The two branches are separate composition groups. Switching the mode disposes the
            // other branch, so anything remembered inside the strip or the month layout is dropped
            // on each zoom change.
            when (calendarViewMode.value) {
                CalendarZoomMode.YEAR -> {
                    // Read once per composition and passed down as plain values. Later writes
                    // reach the strip through recomposition, not through a live reference.
                    val currentSelectedDate = selectedDate.value
                    val markedDates = calendarMarkedDates.value
                    // Keeps the selected day of month (clamped to the target month's length) and zooms into month view.
                    val selectDateForStrip = { d: LocalDate ->
                        val preservedDay = selectedDate.value.dayOfMonth
                        val inTargetMonth = d.withDayOfMonth(preservedDay.coerceAtMost(d.lengthOfMonth()))
                        selectDateDebounced(inTargetMonth)
                        calendarViewMode.value = CalendarZoomMode.MONTH
                    }
                    // Called for each month that the strip reports as visible. It forwards the
                    // loaded, loading and pending month maps, both scroll flags and
                    // calendarMarkedDates to requestMarkedDatesForMonth, which gets the month
                    // start as its last argument.
                    val requestMonth = { m: LocalDate ->
                        requestMarkedDatesForMonth(
                            hasCalPerm,
                            loadedMarkedMonths,
                            loadingMarkedMonths,
                            scope,
                            context,
                            pendingMarkedMonths,
                            monthListScrolling,
                            yearListScrolling,
                            calendarMarkedDates,
                            m
                        )
                    }
                    // Tapping a day runs selectDateForStrip. For example, with Jan 31 selected and
                    // a day in February 2023 tapped, dayOfMonth 31 is coerced to lengthOfMonth 28,
                    // Feb 28 is sent to selectDateDebounced, and the mode switches to MONTH.
                    // onMonthJumpComplete sets monthJumpTarget back to null, so each jump is used
                    // only once.
                    ZoomableCalendarStrip(
                        selectedDate = currentSelectedDate,
                        markedDates = markedDates,
                        today = today,
                        calendarViewMode = calendarViewMode.value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        onSelectedDateChanged = selectDateForStrip,
                        onYearMonthSelected = { d ->
                            if (d != selectedDate.value) {
                                // Skips the debounced call when the year view reports the date
                                // that is already selected. Unlike selectDateForStrip, this path
                                // keeps the day the strip supplies and leaves the zoom mode
                                // unchanged.
                                selectDateDebounced(d)
                            }
                        },
                        onVisibleMonthChanged = requestMonth,
                        monthJumpTarget = monthJumpTarget.value,
                        onMonthJumpComplete = {
                            monthJumpTarget.value = null
                        },
                        onMonthChipVisibleWhileYearZoom = { newVisibleMonth ->
                            visibleMonthStart.value = newVisibleMonth
                        },
                        onMonthListScroll = { active ->
                            monthListScrolling.value = active
                        },
                        onYearListScroll = { active ->
                            yearListScrolling.value = active
                        },
                    )
                }
                // Gets weight(1f) just like the year strip, so both modes fill the column's
                // remaining height. BoxWithConstraints exposes the measured size to the content it
                // wraps.
                CalendarZoomMode.MONTH -> {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        // A new holder is built on every recomposition and invoked at once with
                        // the BoxWithConstraintsScope receiver (this). It gets the MutableState
                        // objects themselves, not their values, so it can change the selection,
                        // the zoom mode, the open sheet and the id of the event being deleted.
                        ScheduleBoxWithConstraintsContent(
                            today = today,
                            selectDateDebounced = selectDateDebounced,
                            hasCalPerm = hasCalPerm,
                            scope = scope,
                            context = context,
                            displayEvents = displayEvents,
                            reloadSelectedDayEvents = reloadSelectedDayEvents,
                            onScheduleEventDeleted = onScheduleEventDeleted,
                            selectedDateState = selectedDate,
                            calendarMarkedDatesState = calendarMarkedDates,
                            calendarViewModeState = calendarViewMode,
                            loadedMarkedMonths = loadedMarkedMonths,
                            loadingMarkedMonths = loadingMarkedMonths,
                            pendingMarkedMonths = pendingMarkedMonths,
                            monthListScrollingState = monthListScrolling,
                            yearListScrollingState = yearListScrolling,
                            monthJumpTargetState = monthJumpTarget,
                            visibleMonthStartState = visibleMonthStart,
                            mailState = mailState,
                            scheduleEventSheetState = scheduleEventSheet,
                            deletingEventIdState = deletingEventId,
                            pendingDetailFromFocusState = pendingDetailFromFocus,
                        )(this)
                    }
                }
            }
        }

        // Emitted after the Column, not inside it. A Dialog renders in its own window, so its
        // place in this tree does not affect the page layout. The let captures the current
        // non-null sheet, and the state itself is also passed on so the content can close the
        // dialog by setting it to null.
        scheduleEventSheet.value?.let { sheet ->
            Dialog(
                onDismissRequest = { scheduleEventSheet.value = null },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
            ) {
                // Gets all the draft fields (title, description, all-day flag, date, start and end
                // times, reminder settings) plus calendarEvents and loadedForDate. The picker
                // dialogs below write to the same draft states, so values picked there show up
                // here.
                ScheduleEventSheetContent(
                    scheduleEventSheet = scheduleEventSheet,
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
                    calendarEvents = calendarEvents,
                    loadedForDate = loadedForDate,
                )
            }
        }

        // Gated only by its own flag, apart from the event sheet. When both states are set, both
        // dialogs are composed, this one after the sheet. Dismissing sets the flag to false and
        // leaves the draft reminder values as they are.
        if (showReminderPickerDialog.value) {
            Dialog(
                onDismissRequest = { showReminderPickerDialog.value = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
            ) {
                // Reads the event date, the all-day flag and the start hour and minute. It gets
                // both the draft reminder states and the committed newReminderDateTime and
                // newReminderLeadMinutes, plus reminderPickerResetNonce.
                ReminderPickerSheet(
                    showReminderPickerDialog = showReminderPickerDialog,
                    context = context,
                    newEventDate = newEventDate,
                    newAllDay = newAllDay,
                    newStartHour = newStartHour,
                    newStartMinute = newStartMinute,
                    reminderPickerResetNonce = reminderPickerResetNonce,
                    draftReminderDateTime = draftReminderDateTime,
                    draftReminderLeadMinutes = draftReminderLeadMinutes,
                    newReminderDateTime = newReminderDateTime,
                    newReminderLeadMinutes = newReminderLeadMinutes,
                )
            }
        }

        // Follows the same pattern as the reminder picker: showDateTimeWheelDialog controls
        // whether it is shown, and dismissing only clears that flag, so dateTimeDraft keeps
        // whatever it held.
        if (showDateTimeWheelDialog.value) {
            Dialog(
                onDismissRequest = { showDateTimeWheelDialog.value = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                    ),
            ) {
                // Built and invoked at once with no arguments. dateTimePickerTarget travels with
                // the date, start and end states, so one dialog serves every date-time field that
                // the sheet can edit.
                DateTimeWheelDialogContent(
                    showDateTimeWheelDialog = showDateTimeWheelDialog,
                    context = context,
                    dateTimePickerTarget = dateTimePickerTarget,
                    dateTimeDraft = dateTimeDraft,
                    newEndHour = newEndHour,
                    newEndMinute = newEndMinute,
                    newEventDate = newEventDate,
                    newStartHour = newStartHour,
                    newStartMinute = newStartMinute,
                )()
            }
        }
    }
}
