/*
 * Turns a candidate correction into an accepted item, copying its fields and optionally showing
 * the replacement the user applied.
 */
package com.example.dymestyandroid.ui.aicorrect

internal fun AiCorrectV2CandidateItem.toAcceptedItem(appliedReplacement: String? = null): AiCorrectV2AcceptedItem {
    // The applied text replaces the patch only when exactly one patch exists; with two patches,
    // both keep their original replacements.
    val displayPatches = if (appliedReplacement != null && patches.size == 1) {
        listOf(patches.first().copy(replacementText = appliedReplacement))
    } else {
        patches
    }
    // The summary joins patches as "original→replacement" separated by " / ", and a blank applied
    // text falls back to the candidate's default suggestion.
    return AiCorrectV2AcceptedItem(
        candidateId = candidateId,
        summary = displayPatches.joinToString(" / ") { "${it.originalText}→${it.replacementText}" },
        reason = reason,
        patches = displayPatches,
        evidence = evidence,
        suggestionOptions = suggestionOptions,
        defaultSuggestion = appliedReplacement?.takeIf { it.isNotBlank() } ?: defaultSuggestion,
        userVerificationRequired = userVerificationRequired,
        candidateVersion = candidateVersion,
        findingId = findingId,
        uncertainty = uncertainty,
    )
}
