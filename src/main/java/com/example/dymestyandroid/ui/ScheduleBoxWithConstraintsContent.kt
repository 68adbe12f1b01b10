/*
 * Lays out the schedule screen inside a BoxWithConstraints. A zoomable calendar strip is sized
 * from the available height, followed by a thin divider, and the selected day's task list fills
 * the rest. The class reads the caller's state holders while composing and writes back to them
 * from the strip and list callbacks. Changes such as a new zoom mode, jump target or sheet
 * therefore reach the next recomposition through the caller's state.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

import kotlin.comparisons.maxOf
import kotlinx.coroutines.CoroutineScope

/**
 * This class keeps no state of its own. It only reads and assigns values in the MutableState and
 * SnapshotStateMap holders it is given, including the loaded, loading and pending month maps
 * passed to requestMarkedDatesForMonth.
 */
internal class ScheduleBoxWithConstraintsContent(
    private val today: LocalDate,
    private val selectDateDebounced: (LocalDate) -> Unit,
    private val hasCalPerm: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val displayEvents: List<CalendarEvent>,
    private val reloadSelectedDayEvents: () -> Unit,
    private val onScheduleEventDeleted: (CalendarEvent) -> Unit,
    private val selectedDateState: MutableState<LocalDate>,
    private val calendarMarkedDatesState: MutableState<Map<LocalDate, Boolean>>,
    private val calendarViewModeState: MutableState<CalendarZoomMode>,
    private val loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    private val monthListScrollingState: MutableState<Boolean>,
    private val yearListScrollingState: MutableState<Boolean>,
    private val monthJumpTargetState: MutableState<LocalDate?>,
    private val visibleMonthStartState: MutableState<LocalDate>,
    private val mailState: State<MailAccountUiState>,
    private val scheduleEventSheetState: MutableState<ScheduleEventSheet?>,
    private val deletingEventIdState: MutableState<Long?>,
    private val pendingDetailFromFocusState: MutableState<CalendarEvent?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Calendar prefers 55% of the height but always leaves room for the task list.
        val screenHeight = boxScope.maxHeight
        val minCalH = monthZoomCalendarStripMinHeight()
        val preferredCalH = boxScope.maxHeight * 0.55f
        val minTail = ScheduleTaskListMinHeight
        // Height left for the calendar once the task list keeps its minimum. It is negative when
        // the screen is shorter than that minimum, and the 1.dp floor applied below absorbs that
        // case.
        val maxCal = screenHeight - minTail
        // The cap is applied after maxOf, so the task-list minimum wins over the strip minimum.
        // Example with a 300dp strip minimum and a 200dp tail minimum: at 800dp, preferred is
        // 440dp, the cap is 600dp and the result is 440dp. At 400dp, maxOf gives 300dp but the cap
        // cuts it to 200dp.
        val calH = maxOf(minCalH, preferredCalH).coerceAtMost(maxCal.coerceAtLeast(1.dp))
        // The month grid gets what remains of the strip after the chrome above it, floored at 1.dp
        // so a very short strip still gives a positive grid height.
        val grid = (calH - (monthZoomCalendarChromeBeforeGridHeight())).coerceAtLeast(1.dp)
        Column(Modifier.fillMaxSize()) {
            // When the strip picks a new month, the current day-of-month is kept but clamped to
            // that month's length. For example, 31 January moving to February 2023 selects 28
            // February, and the zoom then returns to MONTH. A month picked in the year view
            // triggers selection only when it differs from the current date.
            ZoomableCalendarStrip(
                selectedDate = selectedDateState.value,
                markedDates = calendarMarkedDatesState.value,
                today = today,
                calendarViewMode = calendarViewModeState.value,
                monthGridHeight = grid,
                modifier = Modifier.fillMaxWidth()
                    .height(calH),
                onSelectedDateChanged = { d ->
                    val preserved = d.withDayOfMonth(minOf(selectedDateState.value.dayOfMonth, d.lengthOfMonth()))
                    selectDateDebounced(preserved)
                    calendarViewModeState.value = CalendarZoomMode.MONTH
                },
                onVisibleMonthChanged = { monthStart ->
                    requestMarkedDatesForMonth(
                        hasCalendarPermission = hasCalPerm,
                        loaded = loadedMarkedMonths,
                        loading = loadingMarkedMonths,
                        scope = scope,
                        context = context,
                        pending = pendingMarkedMonths,
                        monthListScrolling = monthListScrollingState,
                        yearListScrolling = yearListScrollingState,
                        markedDatesState = calendarMarkedDatesState,
                        monthStart = monthStart,
                    )
                },
                monthJumpTarget = monthJumpTargetState.value,
                onMonthJumpComplete = { monthJumpTargetState.value = null },
                onMonthChipVisibleWhileYearZoom = { visibleMonthStartState.value = it },
                onMonthListScroll = { monthListScrollingState.value = it },
                onYearListScroll = { yearListScrollingState.value = it },
                onYearMonthSelected = { ym ->
                    if (ym != selectedDateState.value) selectDateDebounced(ym)
                },
            )
            HorizontalDivider(
                thickness = 0.5.dp,
                color = dividerColor,
            )
            // weight(1f) gives the task list whatever height remains after the fixed-height strip
            // and the divider. Editing an event sets the sheet state to an Edit sheet, and the
            // consume callback resets the pending focus detail to null.
            ScheduleTaskList(
                selectedDate = selectedDateState.value,
                gmailBound = mailState.value.gmailBound,
                outlookBound = mailState.value.outlookBound,
                events = displayEvents,
                onEditEvent = { scheduleEventSheetState.value = ScheduleEventSheet.Edit(it) },
                onRefreshEvents = reloadSelectedDayEvents,
                context = context,
                scope = scope,
                deletingEventId = deletingEventIdState.value,
                pendingDetailFromFocus = pendingDetailFromFocusState.value,
                onConsumePendingDetailFromFocus = { pendingDetailFromFocusState.value = null },
                onEventDeleted = onScheduleEventDeleted,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}
