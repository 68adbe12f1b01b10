/*
 * Maps the messages of a fetched older-history page to rows through mapHistoryMessagesToRows.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

private fun AssistantChatViewModel.mapOlderHistoryRowsFirst(page: AiConversationHistoryRepository.DetailResult) =
    mapHistoryMessagesToRows(page.messages)
