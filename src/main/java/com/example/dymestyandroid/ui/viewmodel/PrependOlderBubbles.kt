/*
 * Prepends older bubbles above the current messages, stores hasMore and clears the loading flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.update

private suspend fun AssistantChatViewModel.prependOlderBubbles(
    genAtStart: Long,
    sid: String,
    prepended: List<ChatBubbleUi>,
    hasMore: Boolean,
) {
    // A stale generation or session drops the page and leaves the loading flag untouched.
    if (!isHistorySyncActive(genAtStart, sid)) return
    _uiState.update {
        it.copy(
            messages = prepended + it.messages,
            hasOlderHistory = hasMore,
            loadingOlderHistory = false,
        )
    }
}
