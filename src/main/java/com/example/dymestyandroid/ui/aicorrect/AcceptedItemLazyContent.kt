/*
 * Renders the accepted correction at a lazy-list index as a read-only card and forwards the shared
 * busy flags to it.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AcceptedItemLazyContent(
    private val items: List<AiCorrectV2AcceptedItem>,
    private val ui: AiCorrectV2UiState,
    private val onRevert: (AiCorrectV2AcceptedItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both the callback and the item, so a new wrapper is built only when one of them
        // changes.
        val onRevertAccepted = remember(onRevert, item) {
            RevertAccepted(onRevert, item)
        }
        AcceptedReadonlyCard(
            accepted = item,
            isBusy = ui.isBusy,
            busyCandidateId = ui.busyCandidateId,
            onRevert = onRevertAccepted,
        )
    }
}
