/*
 * Renders the correction candidate at a lazy-list index as a card. The chosen suggestion is kept
 * in a shared snapshot map keyed by candidate id. The select, accept, reject and customize actions
 * are wrapped in remembered callback objects bound to this item, and the accept wrapper also
 * captures the suggestion that is currently chosen.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

class CandidateItemLazyContent(
    private val items: List<AiCorrectV2CandidateItem>,
    private val selectedByCandidate: SnapshotStateMap<String, String>,
    private val ui: AiCorrectV2UiState,
    private val onAccept: (AiCorrectV2CandidateItem, String) -> Unit,
    private val onReject: (AiCorrectV2CandidateItem) -> Unit,
    private val onOpenCustom: (AiCorrectV2CandidateItem) -> Unit,
    private val customDrafts: SnapshotStateMap<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Falls back to the item's default suggestion until a choice is stored for this candidate
        // id.
        val selectedSuggestion = selectedByCandidate[item.candidateId] ?: item.defaultSuggestion
        val onSelectCandidate = remember(item) {
            SelectCandidate(selectedByCandidate, item)
        }
        // selectedSuggestion is a key, so accepting sends the suggestion chosen at the latest
        // recomposition rather than an older one.
        val onAcceptCandidate = remember(onAccept, item, selectedSuggestion) {
            AcceptCandidate(onAccept, item, selectedSuggestion)
        }
        val onRejectCandidate = remember(onReject, item) {
            RejectCandidate(onReject, item)
        }
        val onOpenCustomCandidate = remember(item, onOpenCustom) {
            OpenCustomCandidate(item, onOpenCustom, customDrafts)
        }
        V2CandidateCard(
            item = item,
            selectedSuggestion = selectedSuggestion,
            onSelect = onSelectCandidate,
            isBusy = ui.isBusy,
            busyCandidateId = ui.busyCandidateId,
            onAccept = onAcceptCandidate,
            onReject = onRejectCandidate,
            onCustomize = onOpenCustomCandidate,
        )
    }
}
