/*
 * Polls the topic directory detail endpoint every four seconds until RecordingTopicDirectoryStatus
 * says to stop, the caller cancels, or 15 minutes pass. Every new snapshot goes to onUpdate.
 */
package com.example.dymestyandroid.api

import kotlinx.coroutines.delay

private suspend fun RecordingTopicDirectoryController.pollDetailUntilTerminal(
    operationId: String,
    initial: RecordingTopicDirectoryData?,
    onUpdate: (RecordingTopicDirectoryData) -> Unit,
    shouldCancel: () -> Boolean,
    service: Service
): TopicDirectoryPollResult {
    if (operationId.isBlank()) {
        return TopicDirectoryPollResult()
    }

    var latest = initial
    // A supplied initial snapshot is reported first, and it ends the call without any request if
    // its status already stops polling.
    latest?.let {
        onUpdate(it)
        if (!RecordingTopicDirectoryStatus.shouldContinuePolling(it.status)) {
            return TopicDirectoryPollResult(data = it)
        }
    }

    // 900,000 ms is 15 minutes, counted from after the initial check.
    val deadline = System.currentTimeMillis() + 900_000L
    while (System.currentTimeMillis() < deadline) {
        if (shouldCancel()) {
            return TopicDirectoryPollResult(data = latest, cancelled = true)
        }

        delay(4000L)

        // Checking again after the sleep means a cancel that arrives during the delay skips the
        // request.
        if (shouldCancel()) {
            return TopicDirectoryPollResult(data = latest, cancelled = true)
        }

        val polled = runCatching {
            val response = service.getRecordingTopicDirectoryDetail(RecordingTopicDirectoryReq(operationId = operationId)).handle()
            response
                .takeIf { it.result != false && it.code == 200 }
                ?.data
        }.getOrNull()

        // A failed or rejected response leaves latest unchanged and goes straight to the next
        // delay.
        if (polled == null) {
            continue
        }

        latest = polled
        onUpdate(polled)
        if (!RecordingTopicDirectoryStatus.shouldContinuePolling(polled.status)) {
            return TopicDirectoryPollResult(data = polled)
        }
    }

    // Timeout, like cancellation, returns the last good snapshot, which may be the initial one or
    // null.
    return TopicDirectoryPollResult(data = latest, timedOut = true)
}
