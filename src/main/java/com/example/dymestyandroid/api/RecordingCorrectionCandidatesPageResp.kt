/*
 * One page of correction candidates for a run; defaults are page 1, size 50, no items.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCandidatesPageResp(
    val runId: String = "",
    val candidateVersion: Int = 0,
    val pageNum: Int = 1,
    val pageSize: Int = 50,
    val totalElements: Int = 0,
    val totalPages: Int = 0,
    val items: List<RecordingCorrectionCandidate> = emptyList()
)
