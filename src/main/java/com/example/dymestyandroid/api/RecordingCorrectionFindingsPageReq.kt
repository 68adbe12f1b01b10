/*
 * Requests a page of findings for runId, defaulting to page 1 with 20 items.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionFindingsPageReq(
    val runId: String,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
)
