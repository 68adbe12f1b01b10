/*
 * Cancels the schedule screen's day-refresh, month-sync, month-sync debounce and marked-dates
 * delayed-refresh jobs when the effect is disposed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class ScheduleScreenJobsDisposable(
    private val activeDayRefreshJobState: MutableState<Job?>,
    private val activeMonthSyncJobState: MutableState<Job?>,
    private val monthSyncDebounceJobState: MutableState<Job?>,
    private val markedDatesDelayedRefreshJobState: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Each state is read at disposal, so whichever job it holds then is cancelled; null states are
     * skipped.
     */
    override fun dispose() {
        activeDayRefreshJobState.value?.cancel()
        activeMonthSyncJobState.value?.cancel()
        monthSyncDebounceJobState.value?.cancel()
        markedDatesDelayedRefreshJobState.value?.cancel()
    }
}
