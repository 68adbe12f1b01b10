/*
 * Gates a soft merge of a remote history page: null means the reload is stale, otherwise it
 * returns the new identity, the displayed rows and whether messages existed.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Validates in-flight reload and returns identity, row snapshot, and has-messages flag for a soft merge. */
internal fun AssistantChatViewModel.softMergeSnapshot(
    expectedGeneration: Long,
    remoteLatest: AiConversationHistoryRepository.DetailResult,
    conversationId: String,
    sourceType: String,
): Triple<AssistantChatViewModel.HistoryIdentity, List<MessageList>, Boolean>? {
    if (streamGeneration != expectedGeneration) return null
    val requestedConv = conversationId
    // A blank or missing resolved id falls back to the requested one.
    val responseConv = remoteLatest.resolvedConversationId?.trim().orEmpty().ifBlank { requestedConv }
    val currentSession = _uiState.value.sessionId.trim()
    // The session may equal either the requested id or the resolved id.
    if (currentSession != conversationId && currentSession != responseConv) return null
    val identity = applyHistoryIdentityUpdate(sourceType, requestedConv, remoteLatest)
    // Activity is rechecked against the updated identity's conversation id.
    if (!isHistorySyncActive(expectedGeneration, identity.conversationId)) return null
    val existingSnapshot = currentHistoryRowsFromUi()
    val hadMessagesBefore = _uiState.value.messages.isNotEmpty()
    return Triple(identity, existingSnapshot, hadMessagesBefore)
}
