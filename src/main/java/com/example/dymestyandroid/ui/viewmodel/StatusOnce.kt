/*
 * Runs one summary-status fetch for an upload, passing the view model's api to
 * fetchSummaryStatusOnce.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.fetchSummaryStatusOnce

internal suspend fun RecordDetailViewModel.statusOnce(uploadId: String): SummaryStatusOnce =
        fetchSummaryStatusOnce(api, uploadId)
