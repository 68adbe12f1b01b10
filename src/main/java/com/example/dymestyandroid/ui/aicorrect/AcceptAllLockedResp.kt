package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.handle

/**
 * Accepts all listed candidates in one request, sending the session's current resultRevision as
 * the expected revision.
 */
internal suspend fun AiCorrectV2Session.acceptAllLockedResp(
    runId: String,
    candidateIds: List<String>,
    attemptKey: String,
): com.example.dymestyandroid.api.ApiResponse<com.example.dymestyandroid.api.RecordingCorrectionAcceptAllResp> =
    api.acceptAllRecordingCorrections(
        com.example.dymestyandroid.api.RecordingCorrectionAcceptAllReq(
            correctionRunId = runId,
            expectedResultRevision = resultRevision,
            candidateIds = candidateIds,
            attemptKey = attemptKey,
        ),
    ).handle()
