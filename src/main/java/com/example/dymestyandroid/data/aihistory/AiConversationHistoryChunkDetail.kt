/*
 * Fetches one further page of a conversation's detail through the repository and returns its
 * nullable result unchanged.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryDetailResp

import kotlin.ranges.coerceAtLeast

/**
 * A page size of zero or less becomes 1 (for example, 0 becomes 1), so the request never asks for
 * an empty page.
 */
internal suspend fun fetchRemainingDetailChunk(
    sourceType: String,
    conversationId: String,
    pageSize: Int,
    page: Int
): AiConversationHistoryDetailResp? =
    AiConversationHistoryRepository.fetchDetailPage(
        sourceType = sourceType,
        conversationId = conversationId,
        page = page,
        pageSize = pageSize.coerceAtLeast(1)
    )
