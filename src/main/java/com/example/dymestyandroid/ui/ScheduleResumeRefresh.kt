/*
 * Refreshes the schedule screen after a resume, once a fixed delay has passed. It reads the
 * selected date and the visible month, then passes them to launchScheduleRefresh together with the
 * state holders and jobs it was constructed with. The class keeps no state of its own. Every
 * refresh flag, job slot and marked-month map it passes along is shared with the caller, and
 * launchScheduleRefresh reads and updates them.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ScheduleResumeRefresh(
    private val delayMs: Long,
    private val selectedDate: MutableState<LocalDate>,
    private val visibleMonthStart: MutableState<LocalDate>,
    private val scheduleUserSyncDidInitialWindow: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val refreshGeneration: MutableIntState,
    private val activeDayRefreshJob: MutableState<Job?>,
    private val activeMonthSyncJob: MutableState<Job?>,
    private val isCloudRefreshInProgress: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val mailState: State<MailAccountUiState>,
    private val calendarEvents: MutableState<List<CalendarEvent>>,
    private val loadedForDate: MutableState<LocalDate?>,
    private val loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    private val pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    private val calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
    private val hasCalPerm: Boolean,
    private val monthListScrolling: MutableState<Boolean>,
    private val yearListScrolling: MutableState<Boolean>,
    private val markedDatesDelayedRefreshJob: MutableState<Job?>,
    private val onScheduleRoute: Boolean,
    private val pendingMarksRefreshAfterCloud: MutableState<Boolean>
) {
    suspend fun run() {
        // The delay runs before the dates are read, so any date the user picks during the wait is
        // the one that gets refreshed.
        kotlinx.coroutines.delay(delayMs)
        val curDate = selectedDate.value
        // The month is normalized to its first day even if visibleMonthStart holds a later day.
        // For example, a value on the 17th becomes the 1st of that month.
        val curMonth = visibleMonthStart.value.withDayOfMonth(1)
        // This config tags the refresh as coming from onResume. The refresh still runs when no
        // token exists, but events are included only if TokenManager.hasToken() is true.
        // Concurrent refreshes are allowed, and marked dates are refreshed too. The cloud skip log
        // is preserved until the initial user-sync window has run.
        launchScheduleRefresh(
            scope,
            refreshGeneration,
            activeDayRefreshJob,
            activeMonthSyncJob,
            isCloudRefreshInProgress,
            isRefreshing,
            context,
            mailState,
            selectedDate,
            calendarEvents,
            loadedForDate,
            loadedMarkedMonths,
            loadingMarkedMonths,
            pendingMarkedMonths,
            calendarMarkedDates,
            visibleMonthStart,
            hasCalPerm,
            monthListScrolling,
            yearListScrolling,
            markedDatesDelayedRefreshJob,
            onScheduleRoute,
            pendingMarksRefreshAfterCloud,
            requestedBy = "onResume",
            curDate = curDate,
            curMonth = curMonth,
            cfg = ScheduleRefreshConfig(
                includeActivityFeed = true,
                emitEventItem = true,
                skipWhenNoToken = false,
                allowConcurrent = true,
                includeEvents = TokenManager.hasToken(),
                preserveCloudRefreshSkipLogIfNoToken = !scheduleUserSyncDidInitialWindow.value,
                refreshMarkedDates = true
            ),
            onCloudRejectedChanged = { invalid ->
                if (invalid.isNotEmpty()) {
                    // Rejected cloud items are logged only when the set is non-empty, so an empty
                    // callback writes nothing.
                    logScheduleCloudRejected(context, invalid)
                }
            }
        )
    }
}
