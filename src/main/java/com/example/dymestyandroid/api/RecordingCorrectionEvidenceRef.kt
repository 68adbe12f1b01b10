package com.example.dymestyandroid.api

// ── 模型 ────────────────────────────────────────────────────

data class RecordingCorrectionEvidenceRef(
    val observationId: String? = null,
    val relation: String? = null,
    val claimType: String? = null,
    val excerpt: String? = null,
    val resultIndex: Int? = null,
    val explanation: String? = null,
)
