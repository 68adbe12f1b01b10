/*
 * Runs the resume-time schedule refresh by passing the screen's shared state holders to
 * launchScheduleRefresh. The refresh config asks for a local system sync only when TokenManager
 * reports a token. It uses the sync API only while the user's initial sync window has not been
 * done yet, and it always refreshes marked dates. The cloud callback writes a log entry through
 * logScheduleCloudRejected only when there are unacknowledged events.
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
import kotlinx.coroutines.delay

/**
 * `onResume` 時に [delayMs] だけ待ってから、現在の選択日と表示中の月の月初を対象に
 * [launchScheduleRefresh] を開始する。クラウド側で拒否されたイベントがあればログに残す。
 */
internal suspend fun scheduleScreenObsResume(
    delayMs: Long,
    selectedDate: MutableState<LocalDate>,
    visibleMonthStart: MutableState<LocalDate>,
    scheduleUserSyncDidInitialWindow: MutableState<Boolean>,
    context: Context,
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
    pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
    hasCalPerm: Boolean,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    markedDatesDelayedRefreshJob: MutableState<Job?>,
    onScheduleRoute: Boolean,
    pendingMarksRefreshAfterCloud: MutableState<Boolean>
) {
    // delay suspends without blocking. If the calling coroutine is cancelled during the wait,
    // delay throws CancellationException and no refresh is started.
    delay(delayMs)
    // The date and month are read after the delay, so a date selected during the wait is the one
    // refreshed.
    val sel = selectedDate.value
    // Normalises to the first day even if the stored value is mid-month, so the 17th of a month
    // becomes the 1st of that month.
    val visibleMs = visibleMonthStart.value.withDayOfMonth(1)
    // The mutable holders are passed as live references so the refresh can update jobs, flags and
    // caches itself. Only anchor and visibleMonth are frozen values. hasCalPerm and
    // onScheduleRoute are plain Booleans fixed at call time.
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
        reason = "onResume",
        anchor = sel,
        visibleMonth = visibleMs,
        refreshConfig = ScheduleRefreshConfig(
            requestLocalSystemSync = TokenManager.hasToken(),
            useSyncApi = !scheduleUserSyncDidInitialWindow.value,
            refreshMarkedDates = true
        ),
        onCloudSyncNonAcknowledged = { microsoftOnlyEvents ->
            if (microsoftOnlyEvents.isNotEmpty()) {
                // An empty rejection list writes no log entry.
                logScheduleCloudRejected(
                    context = context,
                    rejected = microsoftOnlyEvents
                )
            }
        }
    )
}
