/*
 * Carries one page of a run's findings along with paging totals; the defaults describe an empty
 * page with zero totals.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionFindingsPageResp(
    val runId: String = "",
    val analysisRevision: String? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val totalElements: Int = 0,
    val totalPages: Int = 0,
    val items: List<RecordingCorrectionFinding> = emptyList(),
)
