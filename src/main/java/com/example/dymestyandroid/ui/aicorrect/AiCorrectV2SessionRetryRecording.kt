package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionRetryReq
import com.example.dymestyandroid.api.handle
import java.util.UUID

/**
 * Each call gets a new random requestId; the session's current taskVersion is sent as
 * ifTaskVersion.
 */
internal suspend fun AiCorrectV2Session.retryRecording(
    runId: String
) = api.retryRecordingCorrection(
    RecordingCorrectionRetryReq(
        runId = runId,
        ifTaskVersion = taskVersion,
        requestId = UUID.randomUUID().toString(),
        forceRerun = true
    )
).handle()
