/*
 * Converts an older history page's messages into UI rows; the page's other fields are ignored.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

internal fun AssistantChatViewModel.mapOlderHistoryRows(
    page: AiConversationHistoryRepository.DetailResult,
): List<MessageList> = mapHistoryMessagesToRows(page.messages)
