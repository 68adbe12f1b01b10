package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

/**
 * Returns current history rows, or an empty list when the same
 * generation+conversation sync is no longer active.
 */
internal fun AssistantChatViewModel.currentHistoryRowsOrEmpty(
    expectedGeneration: Long,
    conversationId: String,
): List<MessageList> {
    // Unlike the nullable variant, a stale sync looks the same as an empty history here.
    if (!isHistorySyncActive(expectedGeneration, conversationId)) return emptyList()
    return currentHistoryRowsFromUi()
}
