package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.handle

/**
 * Always sends the CUSTOM action with non-null patches. The working item's candidate version and
 * the session's resultRevision are sent as the expected values.
 */
internal suspend fun AiCorrectV2Session.decideCustomLockedResp(
    runId: String,
    working: AiCorrectV2CandidateItem,
    patches: List<com.example.dymestyandroid.api.RecordingCorrectionCustomPatch>,
    attemptKey: String,
): com.example.dymestyandroid.api.ApiResponse<com.example.dymestyandroid.api.RecordingCorrectionDecideResp> =
    api.decideRecordingCorrection(
        com.example.dymestyandroid.api.RecordingCorrectionDecideReq(
            correctionRunId = runId,
            candidateId = working.candidateId,
            expectedCandidateVersion = working.candidateVersion,
            expectedResultRevision = resultRevision,
            action = "CUSTOM",
            customPatches = patches,
            attemptKey = attemptKey,
        ),
    ).handle()
