/*
 * Cancels all four schedule background jobs when the effect is disposed: day refresh, month sync,
 * month sync debounce and delayed marked-date refresh. Each handle is read at disposal, so
 * whichever job is current is cancelled, and an empty handle is skipped. The handles are left
 * holding the cancelled jobs.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

class ScheduleJobsDisposable(
    private val activeDayRefreshJob: MutableState<Job?>,
    private val activeMonthSyncJob: MutableState<Job?>,
    private val monthSyncDebounceJob: MutableState<Job?>,
    private val markedDatesDelayedRefreshJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        activeDayRefreshJob.value?.cancel()
        activeMonthSyncJob.value?.cancel()
        monthSyncDebounceJob.value?.cancel()
        markedDatesDelayedRefreshJob.value?.cancel()
    }
}
