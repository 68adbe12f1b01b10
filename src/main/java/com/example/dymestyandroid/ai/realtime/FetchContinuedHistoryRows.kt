/*
 * Fetches the first page, at most 50 messages, of conversation continueId from the server through
 * the history repository, with cache fallback turned off.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

internal suspend fun RealtimeVoiceSessionManager.fetchContinuedHistoryRows(
  userId: String,
  hist: String,
  continueId: String
): List<AiConversationHistoryMessageResp> {
  return AiConversationHistoryRepository.detailRemoteAndCache(
    context = context,
    userId = userId,
    sourceType = hist,
    conversationId = continueId,
    pageNum = 1,
    pageSize = 50,
    fallbackToCache = false,
  ).messages
}
