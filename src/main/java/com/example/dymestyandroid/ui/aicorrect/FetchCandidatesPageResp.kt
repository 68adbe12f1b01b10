package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.handle

/**
 * Page size is fixed at 50. Page is passed through unchanged, so the caller sets its numbering.
 */
internal suspend fun AiCorrectV2Session.fetchCandidatesPageResp(
    runId: String,
    page: Int,
): com.example.dymestyandroid.api.ApiResponse<com.example.dymestyandroid.api.RecordingCorrectionCandidatesPageResp> =
    api.getRecordingCorrectionCandidatesPage(
        // run id, page number, page size
        com.example.dymestyandroid.api.RecordingCorrectionCandidatesPageReq(
            runId,
            page,
            50,
        ),
    ).handle()
