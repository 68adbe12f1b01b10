/*
 * Turns effects from the mail account flow into schedule refreshes, but only while the schedule
 * route is shown and calendar permission is granted. The collector holds the screen's shared
 * Compose state: the selected date, the visible month, job handles, marker maps and refresh flags.
 * On an authorization revocation it passes all of that unchanged to launchScheduleRefresh, which
 * does the reloading. Both gating flags are fixed at construction, so a change in route or
 * permission takes effect only through a new collector instance.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import com.example.dymestyandroid.ui.viewmodel.ScheduleMailEffect

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds references to state objects, not snapshots of their values, so the refresh launched from
 * emit reads and writes the screen's live state.
 */
internal class ScheduleMailEffectCollector(
    private val onScheduleRoute: Boolean,
    private val hasCalPerm: Boolean,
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
    private val monthListScrolling: MutableState<Boolean>,
    private val yearListScrolling: MutableState<Boolean>,
    private val markedDatesDelayedRefreshJob: MutableState<Job?>,
    private val pendingMarksRefreshAfterCloud: MutableState<Boolean>,
) : FlowCollector<ScheduleMailEffect> {
    /**
     * Filters on route and permission first, then dispatches by effect type. Only
     * AuthorizationRevoked causes any work.
     */
    override suspend fun emit(effect: ScheduleMailEffect) {
        // Off the schedule route, every effect, including a revocation, is dropped rather than
        // queued.
        if (!onScheduleRoute) return
        // Without calendar permission no refresh is launched, so hasPermission passed below is
        // always true.
        if (!hasCalPerm) return
        // Toast effects are ignored here and produce no refresh.
        when (effect) {
            is ScheduleMailEffect.Toast -> Unit
            is ScheduleMailEffect.AuthorizationRevoked -> {
                // Read at emission time, so the refresh anchors on the date selected when the
                // effect arrives.
                val anchor = selectedDate.value
                // Normalised to the first of the month, so a stored start on the 17th becomes the
                // 1st of that month.
                val visibleMonth = visibleMonthStart.value.withDayOfMonth(1)
                // Pulls the user schedule from cloud in full rather than adding only missing
                // items, and lets system calendar adds go to cloud. It requests a local system
                // sync only when a token exists, and uses the sync API only until the initial sync
                // window has run. Marks and the day list are both updated.
                launchScheduleRefresh(
                    scope = scope,
                    refreshGeneration = refreshGeneration,
                    activeDayRefreshJob = activeDayRefreshJob,
                    activeMonthSyncJob = activeMonthSyncJob,
                    isCloudRefreshInProgress = isCloudRefreshInProgress,
                    isRefreshing = isRefreshing,
                    context = context,
                    mailState = mailState,
                    selectedDate = selectedDate,
                    calendarEvents = calendarEvents,
                    loadedForDate = loadedForDate,
                    loadedMarkedMonths = loadedMarkedMonths,
                    loadingMarkedMonths = loadingMarkedMonths,
                    pendingMarkedMonths = pendingMarkedMonths,
                    calendarMarkedDates = calendarMarkedDates,
                    visibleMonthStart = visibleMonthStart,
                    hasPermission = hasCalPerm,
                    monthListScrolling = monthListScrolling,
                    yearListScrolling = yearListScrolling,
                    markedDatesDelayedRefreshJob = markedDatesDelayedRefreshJob,
                    onScheduleRoute = onScheduleRoute,
                    pendingMarksRefreshAfterCloud = pendingMarksRefreshAfterCloud,
                    reason = "authorizationRevoked",
                    anchor = anchor,
                    visibleMonth = visibleMonth,
                    refreshConfig = ScheduleRefreshConfig(
                        pullUserScheduleFromCloud = true,
                        cloudAddIfMissingOnly = false,
                        emitLocalFirstSnapshot = true,
                        requestLocalSystemSync = TokenManager.hasToken(),
                        useSyncApi = !scheduleUserSyncDidInitialWindow.value,
                        refreshMarkedDates = true,
                        updateDayList = true
                    ),
                    onCloudSyncNonAcknowledged = { rejected ->
                        if (rejected.isNotEmpty()) {
                            // Logged only for a non-empty list, so an empty result writes nothing.
                            logScheduleCloudRejected(context, rejected)
                        }
                    }
                )
            }
        }
    }
}
