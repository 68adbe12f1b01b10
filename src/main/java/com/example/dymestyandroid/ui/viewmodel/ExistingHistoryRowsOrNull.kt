/*
 * Reads the displayed history rows only while the given sync generation and conversation are still
 * active.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList

internal fun AssistantChatViewModel.existingHistoryRowsOrNull(
    expectedGeneration: Long,
    conversationId: String,
): List<MessageList>? {
    if (!isHistorySyncActive(expectedGeneration, conversationId)) return null
    return currentHistoryRowsFromUi()
}
