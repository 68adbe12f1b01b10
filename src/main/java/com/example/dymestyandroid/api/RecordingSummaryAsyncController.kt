/*
 * Polls a summary operation's status on the IO dispatcher until it reports done or failed, the
 * caller cancels, or a thirty-minute deadline passes. Each round calls the service's status
 * endpoint, keeps the data only when the code is 200, and lets RecordingStatusHelper classify the
 * status. Every outcome is returned as an AsyncSummaryPollResult.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.recording.RecordingStatusHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object RecordingSummaryAsyncController {
    const val POLL_INITIAL_DELAY_MS = 1_000L
    const val POLL_INTERVAL_MS = 2_000L
    const val POLL_TIMEOUT_MS = 30 * 60_000L

    suspend fun pollUntilDone(
        service: Service,
        operationId: String,
        initialDelayMs: Long = POLL_INITIAL_DELAY_MS,
        shouldCancel: () -> Boolean = { false },
    ): AsyncSummaryPollResult = withContext(Dispatchers.IO) {
        // A blank id returns failure at once, without any request or delay.
        if (operationId.isBlank()) return@withContext AsyncSummaryPollResult(failed = true)

        delay(initialDelayMs)
        // The deadline is set after the initial delay: 30 * 60_000 = 1,800,000 ms, so the total
        // wait can reach initialDelayMs plus thirty minutes.
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // Cancellation returns a result with no flags set and is checked once per round,
            // before the request.
            if (shouldCancel()) return@withContext AsyncSummaryPollResult()

            // Request failures and non-200 responses are retried after the poll interval.
            val st = try {
                handle(service.summaryAsyncStatus(SummaryAsyncStatusReq(operationId)))
            } catch (e: Throwable) {
                null
            }?.takeIf { it.code == 200 }?.data
            if (st == null) {
                delay(POLL_INTERVAL_MS)
                continue
            }

            val summaryStatus = RecordingStatusHelper.summaryStatus(st)
            val mindMapStatus = RecordingStatusHelper.summaryMindMapStatusOrNull(st)
            // Statuses other than done or failed fall through to the helper, which decides whether
            // polling goes on.
            when (summaryStatus) {
                "done" -> {
                    // A blank or whitespace-only summary is returned as null.
                    return@withContext AsyncSummaryPollResult(
                        summary = st.summary?.trim()?.takeIf { it.isNotBlank() },
                        mindMap = st.summaryMindMap,
                        mindMapStatus = mindMapStatus,
                    )
                }
                "failed" -> {
                    return@withContext AsyncSummaryPollResult(
                        mindMapStatus = mindMapStatus,
                        failed = true,
                    )
                }
            }
            if (!RecordingStatusHelper.shouldContinueSummaryPolling(summaryStatus)) {
                return@withContext AsyncSummaryPollResult(failed = true)
            }
            delay(POLL_INTERVAL_MS)
        }
        // Reached only when the deadline passes without a terminal status.
        AsyncSummaryPollResult(timedOut = true)
    }
}
