/*
 * Turns the messages of a cached detail result into message rows with the view model's shared
 * history mapper.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Map cached history messages to rows. */
private suspend fun AssistantChatViewModel.reloadMessagesCachedRows(
    cachedDetail: AiConversationHistoryRepository.DetailResult,
): List<MessageList> {
    // Only the messages list is read from the detail result.
    return mapHistoryMessagesToRows(cachedDetail.messages)
}
