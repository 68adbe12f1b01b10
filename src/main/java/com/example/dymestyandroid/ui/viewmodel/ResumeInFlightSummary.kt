/*
 * Passes the source through to the view model's in-flight summary resume.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun RecordDetailViewModel.resumeInFlightSummary(source: String) {
    resumeInFlightSummaryIfNeededSuspend(source)
}
