/*
 * Turns the rest of a conversation's history, loaded after the first page, into message rows.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/** Map the remaining history messages to rows. */
internal suspend fun AssistantChatViewModel.scheduleHistoryRemainingLoadFullRows(
    remaining: AiConversationHistoryRepository.DetailResult,
): List<MessageList> {
    // Uses the same mapper as the cached and remote page loads.
    return mapHistoryMessagesToRows(remaining.messages)
}
