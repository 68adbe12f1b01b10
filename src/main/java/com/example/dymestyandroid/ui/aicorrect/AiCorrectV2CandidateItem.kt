/*
 * Bundles one finding's candidate, its patches and its evidence into a single value for the UI,
 * and keeps the source candidate in raw.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionEvidenceRef

/**
 * One user-facing issue unit (finding + candidate + patches + evidence).
 */
data class AiCorrectV2CandidateItem(
    val candidateId: String,
    val findingId: String?,
    val candidateVersion: Int,
    val reason: String?,
    val uncertainty: String?,
    val patches: List<com.example.dymestyandroid.ui.aicorrect.AiCorrectV2PatchView>,
    val evidence: List<RecordingCorrectionEvidenceRef>,
    val suggestionOptions: List<String>,
    val defaultSuggestion: String,
    val userVerificationRequired: Boolean,
    val needsRefresh: Boolean = false,
    val raw: RecordingCorrectionCandidate,
) {
    /**
     * Joins each patch's replacement text in list order with no separator; for example,
     * replacements "a" and "b" give "ab", and no patches give "".
     */
    val patchJoinedReplacement: String
        get() = patches.joinToString("") { it.replacementText }

    /**
     * Joins the original texts in the same order, so it lines up with patchJoinedReplacement.
     */
    val originalJoined: String
        get() = patches.joinToString("") { it.originalText }
}
