package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionObservationReq
import com.example.dymestyandroid.api.handle

/**
 * Loads one observation by run and observation id, then passes the response through handle().
 */
internal suspend fun AiCorrectV2Session.fetchObservation(
    runId: String,
    observationId: String
) = api.getRecordingCorrectionObservationDetail(
    RecordingCorrectionObservationReq(runId = runId, observationId = observationId)
).handle()
