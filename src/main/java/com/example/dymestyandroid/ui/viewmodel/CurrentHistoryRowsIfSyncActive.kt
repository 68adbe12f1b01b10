package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

/**
 * Returns current history rows only when the same generation+conversation sync is still active.
 */
internal fun AssistantChatViewModel.currentHistoryRowsIfSyncActive(
    expectedGeneration: Long,
    conversationId: String,
): List<MessageList>? {
    // Returning null rather than empty lets callers tell a stale sync from an empty history.
    if (!isHistorySyncActive(expectedGeneration, conversationId)) return null
    return currentHistoryRowsFromUi()
}
