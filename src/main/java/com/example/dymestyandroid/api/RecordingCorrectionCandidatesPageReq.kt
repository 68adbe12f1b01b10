/*
 * Asks for one page for a run, defaulting to page 1 with 50 items.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCandidatesPageReq(
    val runId: String,
    val pageNum: Int = 1,
    val pageSize: Int = 50
)
