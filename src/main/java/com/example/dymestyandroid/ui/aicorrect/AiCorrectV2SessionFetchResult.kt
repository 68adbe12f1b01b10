package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionResultReq
import com.example.dymestyandroid.api.handle

/**
 * Fetches the correction result for one run; only runId is sent.
 */
internal suspend fun AiCorrectV2Session.fetchResult(
    runId: String
) = api.getRecordingCorrectionResult(
    RecordingCorrectionResultReq(runId = runId)
).handle()
