/*
 * Polls the asynchronous summary for one upload until it finishes, stopping early once the model's
 * cancel flag is set. It passes the summary and mind map to the model and returns the summary
 * text.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RecordingSummaryAsyncController
import com.example.dymestyandroid.ui.SummaryStreamCollectResult

internal class PollPendingSummaryUntilDone(
    private val model: RecordDetailViewModel,
    private val uploadId: String
) {
    suspend operator fun invoke(): String? {
        val res = RecordingSummaryAsyncController.pollUntilDone(
            model.api,
            uploadId,
            0L,
            { model.summaryStreamCancelRequested }
        )
        // The mind map is marked failed when its own status is "failed" or when the whole poll
        // failed.
        val merged = SummaryStreamCollectResult(
            res.summary.orEmpty(),
            res.mindMap,
            res.mindMapStatus == "failed" || res.failed
        )
        model.applyMindMapFromStream(merged)
        // Blank or missing summaries become null. For example, "  " returns null.
        return res.summary?.trim()?.takeIf { it.isNotBlank() }
    }
}
