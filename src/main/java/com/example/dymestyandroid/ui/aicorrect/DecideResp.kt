package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.handle

/** Decide the given candidate with the given action. */
internal suspend fun AiCorrectV2Session.decideResp(
    runId: String,
    item: AiCorrectV2CandidateItem,
    action: String,
    customPatches: List<com.example.dymestyandroid.api.RecordingCorrectionCustomPatch>?,
    attemptKey: String,
): com.example.dymestyandroid.api.ApiResponse<com.example.dymestyandroid.api.RecordingCorrectionDecideResp> =
    api.decideRecordingCorrection(
        com.example.dymestyandroid.api.RecordingCorrectionDecideReq(
            correctionRunId = runId,
            candidateId = item.candidateId,
            expectedCandidateVersion = item.candidateVersion,
            expectedResultRevision = resultRevision,
            action = action,
            customPatches = customPatches,
            attemptKey = attemptKey,
        ),
    ).handle()
