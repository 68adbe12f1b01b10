/*
 * Fetches an upload's summary status once, passing the view model's api to the shared helper.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.fetchSummaryStatusOnce

internal suspend fun RecordDetailViewModel.summaryStatusOnce(uploadId: String): SummaryStatusOnce =
    fetchSummaryStatusOnce(api, uploadId)
