/*
 * Turns the messages of a remotely fetched detail result into message rows with the same mapper as
 * cached results.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Map remote history messages to rows. */
private suspend fun AssistantChatViewModel.reloadMessagesRemoteRows(
    remoteDetail: AiConversationHistoryRepository.DetailResult,
): List<MessageList> {
    // Cached and remote results share this mapper, so their rows have the same form.
    return mapHistoryMessagesToRows(remoteDetail.messages)
}
