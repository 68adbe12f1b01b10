package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

/**
 * Only the result's messages are mapped; other DetailResult fields are ignored.
 */
internal fun AssistantChatViewModel.latestRows(remoteLatest: AiConversationHistoryRepository.DetailResult): List<MessageList> =
    mapHistoryMessagesToRows(remoteLatest.messages)
