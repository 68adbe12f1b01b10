/*
 * Reads the current messages, or returns null if the history sync for this generation and sid is
 * no longer active.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ChatBubbleUi

private suspend fun AssistantChatViewModel.existingOlderMessages(genAtStart: Long, sid: String): List<ChatBubbleUi>? {
    if (!isHistorySyncActive(genAtStart, sid)) return null
    return _uiState.value.messages
}
