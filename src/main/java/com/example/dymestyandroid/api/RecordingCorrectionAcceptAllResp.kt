/*
 * Holds an outcome with applied and pending counts, revisions, publish status and update ids.
 */
package com.example.dymestyandroid.api

/**
 * Every parameter has a default, so counts and resultRevision read as zero and the rest as null
 * when not given.
 */
data class RecordingCorrectionAcceptAllResp(
    val decisionId: String? = null,
    val appliedCount: Int = 0,
    val appliedCandidateIds: List<String>? = null,
    val resultRevision: Int = 0,
    val remainingPendingCount: Int = 0,
    val publishStatus: String? = null,
    val visibleRevision: String? = null,
    val transcriptUpdateId: Long? = null,
    val segmentsUpdateId: Long? = null
)
