/*
 * Polls the async summary status endpoint every two seconds until the job reports done or failed,
 * the caller cancels, or the time limit passes. Each outcome becomes an AsyncSummaryPollResult
 * with its own flag.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.recording.RecordingStatusHelper
import kotlinx.coroutines.delay

private suspend fun RecordingSummaryAsyncController.pollUntilDone(
    operationId: String,
    initialDelayMs: Long,
    shouldCancel: () -> Boolean,
    service: Service
): AsyncSummaryPollResult {
    // A blank id fails at once, with no network call and no initial delay.
    if (operationId.isBlank()) {
        return AsyncSummaryPollResult(failed = true)
    }

    delay(initialDelayMs)
    // The 1,800,000 ms (30 minute) window starts only after the initial delay, so the total wait
    // can exceed it by initialDelayMs.
    val deadline = System.currentTimeMillis() + 1_800_000L

    while (System.currentTimeMillis() < deadline) {
        if (shouldCancel()) {
            // Cancellation returns a result with no flags set, which keeps it distinct from
            // failure and timeout.
            return AsyncSummaryPollResult()
        }

        // A thrown error and a non-200 code both give null data and are retried after two seconds,
        // so a transient fault does not end polling.
        val response = runCatching {
            service.summaryAsyncStatus(SummaryAsyncStatusReq(operationId = operationId)).handle()
        }.getOrNull()
        val data = response?.takeIf { it.code == 200 }?.data

        if (data == null) {
            delay(2000L)
            continue
        }

        val status = RecordingStatusHelper.summaryStatus(data)
        val mindMapStatus = RecordingStatusHelper.summaryMindMapStatusOrNull(data)
        when (status) {
            "done" -> {
                // A summary that is blank after trimming becomes null, while the mind map is
                // passed through as received.
                return AsyncSummaryPollResult(
                    summary = data.summary?.trim()?.takeIf { it.isNotBlank() },
                    mindMap = data.summaryMindMap,
                    mindMapStatus = mindMapStatus
                )
            }
            "failed" -> {
                return AsyncSummaryPollResult(
                    mindMapStatus = mindMapStatus,
                    failed = true
                )
            }
            else -> {
                // Any other status keeps polling only while the helper allows it; otherwise
                // polling ends as failed.
                if (!RecordingStatusHelper.shouldContinueSummaryPolling(status)) {
                    return AsyncSummaryPollResult(failed = true)
                }
            }
        }
        delay(2000L)
    }

    return AsyncSummaryPollResult(timedOut = true)
}
