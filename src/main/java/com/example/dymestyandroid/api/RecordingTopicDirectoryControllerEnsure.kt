/*
 * Asks the server to ensure a topic directory exists for an operation, and tells the caller
 * whether to fall back to local handling.
 */
package com.example.dymestyandroid.api

private suspend fun RecordingTopicDirectoryController.ensureTopicDirectory(
    operationId: String,
    service: Service
): TopicDirectoryEnsureResult {
    if (operationId.isBlank()) {
        return TopicDirectoryEnsureResult(
            topLevelFailed = true
        )
    }

    return try {
        val ensureResponse = service.ensureRecordingTopicDirectory(
            RecordingTopicDirectoryReq(operationId = operationId)
        ).handle()
        // A false result flag or any code other than 200 triggers fallback, but the data, code and
        // message are still passed on for the caller.
        if (ensureResponse.result == false || ensureResponse.code != 200) {
            TopicDirectoryEnsureResult(
                data = ensureResponse.data,
                topLevelFailed = true,
                httpCode = ensureResponse.code,
                message = ensureResponse.message
            )
        } else {
            TopicDirectoryEnsureResult(data = ensureResponse.data)
        }
    } catch (t: Throwable) {
        TopicDirectoryEnsureResult(
            topLevelFailed = true,
            message = t.message
        )
    }
}
