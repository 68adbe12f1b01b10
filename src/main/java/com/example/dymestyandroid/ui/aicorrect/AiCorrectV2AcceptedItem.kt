/*
 * Holds what is kept for an accepted correction candidate and rebuilds a display candidate from
 * it. toDisplayCandidate fills in the suggestion list and the chosen suggestion from fallbacks, so
 * an accepted item can be shown through the same candidate type as live ones.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionEvidenceRef

/** Snapshot retained for an accepted correction candidate. */
data class AiCorrectV2AcceptedItem(
    val candidateId: String,
    val summary: String = "",
    val reason: String? = null,
    val patches: List<com.example.dymestyandroid.ui.aicorrect.AiCorrectV2PatchView> = emptyList(),
    val evidence: List<RecordingCorrectionEvidenceRef> = emptyList(),
    val suggestionOptions: List<String> = emptyList(),
    val defaultSuggestion: String = "",
    val userVerificationRequired: Boolean = false,
    val candidateVersion: Int = 1,
    val findingId: String? = null,
    val uncertainty: String? = null,
) {
    /** True when there are patches or a non-blank reason to show. */
    val hasCardBody: Boolean
        get() = patches.isNotEmpty() || !reason.isNullOrBlank()

    /** Adapts this snapshot to a candidate item for display. */
    fun toDisplayCandidate(): AiCorrectV2CandidateItem {
        // The stored options are used as they are; the fallback runs only when that list is empty.
        val options =
            suggestionOptions.ifEmpty {
                // For example, no options and a defaultSuggestion of "x" give ["x"], while a blank
                // default gives an empty list.
                listOfNotNull(defaultSuggestion.takeIf { it.isNotBlank() })
            }
        // A blank default falls back to the first patch's replacement text, and with no patches
        // the result is "".
        val chosen = defaultSuggestion.ifBlank { patches.firstOrNull()?.replacementText.orEmpty() }
        // needsRefresh is always false here, and raw is built from candidateId alone rather than
        // from the other fields of this snapshot.
        return AiCorrectV2CandidateItem(
            candidateId = candidateId,
            findingId = findingId,
            candidateVersion = candidateVersion,
            reason = reason,
            uncertainty = uncertainty,
            patches = patches,
            evidence = evidence,
            suggestionOptions = options,
            defaultSuggestion = chosen,
            userVerificationRequired = userVerificationRequired,
            needsRefresh = false,
            raw =
                RecordingCorrectionCandidate(
                    candidateId = candidateId,
                ),
        )
    }
}
