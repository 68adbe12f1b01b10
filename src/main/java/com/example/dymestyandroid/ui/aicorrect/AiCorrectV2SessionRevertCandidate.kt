package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionRevertReq
import com.example.dymestyandroid.api.handle

/**
 * The caller supplies the idempotency key, so a resend can reuse it; resultRevision goes as
 * ifResultRevision.
 */
internal suspend fun AiCorrectV2Session.revertCandidate(
    runId: String,
    candidateId: String,
    key: String
) = api.revertRecordingCorrection(
    RecordingCorrectionRevertReq(
        runId = runId,
        candidateId = candidateId,
        ifResultRevision = resultRevision,
        idempotencyKey = key
    )
).handle()
