package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCustomPatch
import kotlinx.coroutines.flow.MutableStateFlow

class AiCorrectV2Session {
    private val _state = MutableStateFlow(AiCorrectV2UiState())

    // Loads pages starting at 1 until the loader returns null or the reported page count is reached.
    private suspend fun <T> fetchPaged(loader: suspend (Int) -> Pair<List<T>, Int>?): List<T> {
        val acc = ArrayList<T>()
        var p = 1
        var totalPages = 1
        while (p <= totalPages) {
            // A null result ends paging early and keeps the items already gathered instead of
            // failing.
            val pair = loader(p) ?: break
            acc.addAll(pair.first)
            // Each response can change the page count. If page 1 reports 3 pages, pages 2 and 3
            // are also fetched; a count of 0 stops after page 1.
            totalPages = pair.second
            p++
        }
        return acc
    }

    /**
     * Accept patches. When [selectedText] is null or blank, uses [AiCorrectV2CandidateItem.defaultSuggestion].
     * Sends `ACCEPT` only when no user verification is required and the chosen text equals the default suggestion;
     * otherwise sends `CUSTOM` (single patch: replaced with the chosen text; multi patch: each patch keeps its own
     * replacement text).
     */
    fun decideAccept(
        candidateId: String,
        selectedText: String? = null,
        onPublished: suspend () -> Unit
    ) {
        val value = _state.value
        // Calls outside review, or while a decision is in progress, are dropped without effect.
        if (value.phase != AiCorrectV2Phase.Review || value.isBusy) return
        // An unknown candidate id is ignored without notice.
        val cand = value.pendingCandidates.find { it.candidateId == candidateId } ?: return
        val chosen = selectedText?.takeIf { it.isNotBlank() } ?: cand.defaultSuggestion
        val usesDefault = chosen == cand.defaultSuggestion
        if (cand.userVerificationRequired || !usesDefault) {
            val patches = customPatchesForSelection(cand, chosen)
            decide(candidateId, "CUSTOM", patches, onPublished)
        } else {
            decide(candidateId, "ACCEPT", null, onPublished)
        }
    }

    private fun customPatchesForSelection(
        cand: AiCorrectV2CandidateItem,
        selected: String?
    ): List<RecordingCorrectionCustomPatch> {
        return if (cand.patches.size == 1) {
            listOf(RecordingCorrectionCustomPatch(patchId = cand.patches[0].patchId, replacementText = selected))
        } else {
            // With several patches the selected text is not used; each patch is sent with its own
            // replacement.
            cand.patches.map { p ->
                RecordingCorrectionCustomPatch(patchId = p.patchId, replacementText = p.replacementText)
            }
        }
    }

    fun decideReject(candidateId: String, onPublished: suspend () -> Unit) {
        decide(candidateId, "REJECT", null, onPublished)
    }

    fun decideCustom(
        candidateId: String,
        customPatches: List<RecordingCorrectionCustomPatch>,
        onPublished: suspend () -> Unit
    ) {
        decide(candidateId, "CUSTOM", customPatches, onPublished)
    }

    fun openCustomEditor(candidateId: String) {
        _state.value = _state.value.copy(customEditorCandidateId = candidateId)
    }
}
