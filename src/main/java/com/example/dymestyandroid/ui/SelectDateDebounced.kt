/*
 * Debounces a day selection and then, if that day is still selected and calendar permission is
 * held, starts a full schedule refresh anchored on it. All screen state is handed through
 * unchanged to launchScheduleRefresh. This function adds only the delay, the staleness check, the
 * cloud sync window for the day and the refresh config.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** After a short debounce, refreshes the schedule for the still-selected day (cloud sync is bounded to that day's user window). */
internal suspend fun selectDateDebounced(date: LocalDate,
  context: Context,
  systemZone: ZoneId,
  selectedDate: MutableState<LocalDate>,
  visibleMonthStart: MutableState<LocalDate>,
  scheduleUserSyncDidInitialWindow: MutableState<Boolean>,
  scope: CoroutineScope,
  refreshGeneration: MutableIntState,
  activeDayRefreshJob: MutableState<Job?>,
  activeMonthSyncJob: MutableState<Job?>,
  isCloudRefreshInProgress: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  mailState: State<MailAccountUiState>,
  calendarEvents: MutableState<List<CalendarEvent>>,
  loadedForDate: MutableState<LocalDate?>,
  loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
  loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
  pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate,Boolean>>,
  calendarMarkedDates: MutableState<Map<LocalDate,Boolean>>,
  hasCalPerm: Boolean,
  monthListScrolling: MutableState<Boolean>,
  yearListScrolling: MutableState<Boolean>,
  markedDatesDelayedRefreshJob: MutableState<Job?>,
  onScheduleRoute: Boolean,
  pendingMarksRefreshAfterCloud: MutableState<Boolean>) {
  // If this coroutine is cancelled during the wait, delay throws and no refresh starts.
  delay(140L)
  // Staleness check: say day 3 is tapped, then day 4 within 140 ms. selectedDate then holds day 4,
  // so the call for day 3 exits here and only the call for day 4 gets past this point.
  if (date != selectedDate.value) {
    return
  }
  // Permission is read again after the wait instead of trusting hasCalPerm, which is still
  // forwarded as the caller captured it.
  if (!hasCalendarPermissions(context)) {
    return
  }
  // Epoch-millisecond bounds for the selected day in systemZone, with the end exclusive. They
  // limit the cloud user sync set in the config below.
  val (userStartMs, userEndExclusiveMs) =
    ScheduleCloudSync.userScheduleSyncWindowForCalendarDay(date, systemZone)
  // monthStart comes from the visible month, not from date, so the two can name different months.
  // bootstrap stays true until scheduleUserSyncDidInitialWindow is set, and requireAuth follows
  // whether TokenManager holds a token.
  launchScheduleRefresh(scope = scope, refreshGeneration = refreshGeneration, activeDayRefreshJob = activeDayRefreshJob, activeMonthSyncJob = activeMonthSyncJob, isCloudRefreshInProgress = isCloudRefreshInProgress, isRefreshing = isRefreshing, context = context, mailState = mailState, selectedDate = selectedDate, calendarEvents = calendarEvents, loadedForDate = loadedForDate, loadedMarkedMonths = loadedMarkedMonths, loadingMarkedMonths = loadingMarkedMonths, pendingMarkedMonths = pendingMarkedMonths, calendarMarkedDates = calendarMarkedDates, visibleMonthStart = visibleMonthStart, hasPermission = hasCalPerm, monthListScrolling = monthListScrolling, yearListScrolling = yearListScrolling, markedDatesDelayedRefreshJob = markedDatesDelayedRefreshJob, onScheduleRoute = onScheduleRoute, pendingMarksRefreshAfterCloud = pendingMarksRefreshAfterCloud, reason = "selectDate", anchor = date,
    visibleMonth = visibleMonthStart.value.withDayOfMonth(1),
    refreshConfig = ScheduleRefreshConfig(requestLocalSystemSync = TokenManager.hasToken(),
      useSyncApi = !scheduleUserSyncDidInitialWindow.value, syncWindowStartMs = userStartMs, syncWindowEndMs = userEndExclusiveMs, refreshMarkedDates = true),
    onCloudSyncNonAcknowledged = { err ->
      if (err.isNotEmpty()) {
        // Only non-empty rejection text is logged.
        logScheduleCloudRejected(context, err)
      }
    })
}
