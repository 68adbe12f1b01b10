/*
 * Fetches the server file detail for an upload id and returns its trimmed summary only when the
 * call gives code 200, the AI summary status no longer calls for polling, and the summary is not
 * blank; otherwise it returns null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.recording.RecordingStatusHelper

private class ServerSummaryFetcher(
    private val viewModel: RecordDetailViewModel,
    private val uploadId: String,
) {
    suspend fun fetch(): String? {
        // runCatching turns any exception from the request or from handle into null instead of
        // propagating it.
        return runCatching { handle(viewModel.api.getFileDetail(uploadId)) }
        .getOrNull()?.takeIf { it.code == 200 }?.data?.let { detail ->
        val status = RecordingStatusHelper.aiSummaryStatus(detail)
        if (!RecordingStatusHelper.shouldContinueSummaryPolling(status)) {
        detail.summary?.trim()?.takeIf { it.isNotBlank() }
        } else null
        }
    }
}
