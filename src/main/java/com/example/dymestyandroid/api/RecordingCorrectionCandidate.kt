/*
 * Describes one correction candidate with its patches, evidence references, optional audio range
 * and alternative strings.
 */
package com.example.dymestyandroid.api

/**
 * Every field has a default: the lists start empty, the optional fields start null, and
 * candidateVersion starts at 1.
 */
data class RecordingCorrectionCandidate(
    val candidateId: String = "",
    val findingId: String? = null,
    val candidateVersion: Int = 1,
    val reason: String? = null,
    val patches: List<RecordingCorrectionPatch> = emptyList(),
    val evidence: List<RecordingCorrectionEvidenceRef> = emptyList(),
    val uncertainty: String? = null,
    val audioRange: RecordingCorrectionAudioRange? = null,
    val candidates: List<String>? = null,
    val defaultCandidate: String? = null,
    val userVerificationRequired: Boolean? = null
)
