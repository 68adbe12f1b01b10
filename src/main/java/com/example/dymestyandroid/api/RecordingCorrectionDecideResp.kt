package com.example.dymestyandroid.api

// ── 响应 ────────────────────────────────────────────────────

data class RecordingCorrectionDecideResp(
    val decisionId: String? = null,
    val resultRevision: Int = 0,
    val remainingPendingCount: Int = 0,
    val publishStatus: String? = null,
    val visibleRevision: String? = null,
    val transcriptUpdateId: Long? = null,
    val segmentsUpdateId: Long? = null,
    val appliedCount: Int? = null,
    val appliedCandidateIds: List<String>? = null,
)
