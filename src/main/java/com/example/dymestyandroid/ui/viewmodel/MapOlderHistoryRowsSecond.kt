/*
 * Uses the same mapping as mapOlderHistoryRowsFirst: the page's messages become rows through
 * mapHistoryMessagesToRows.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

private fun AssistantChatViewModel.mapOlderHistoryRowsSecond(page: AiConversationHistoryRepository.DetailResult) =
    mapHistoryMessagesToRows(page.messages)
