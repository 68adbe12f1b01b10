/*
 * Fetches one upload's detail and returns its trimmed summary only when the response code is 200
 * and summary polling is done.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.recording.RecordingStatusHelper

internal suspend fun RecordDetailViewModel.serverSummary(uploadId: String): String? {
        // Any thrown failure becomes null, which callers see the same as no summary.
        val body = runCatching { handle(api.getFileDetail(uploadId)) }.getOrNull()
        val detail = body?.takeIf { it.code == 200 }?.data
        val ready = detail
            ?.takeIf { !RecordingStatusHelper.shouldContinueSummaryPolling(
                RecordingStatusHelper.aiSummaryStatus(it),
            ) }
        return ready?.summary?.trim()?.takeIf { it.isNotBlank() }
    }
