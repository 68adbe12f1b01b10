/*
 * Fetches the requested page of a conversation's detail through the repository, returning null
 * when the fetch yields none.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryDetailResp

/**
 * The page size is passed on exactly as given, with no clamping to at least 1 as the
 * remaining-chunk fetch does.
 */
internal suspend fun fetchLatestDetailPage(
    sourceType: String,
    conversationId: String,
    effectivePageSize: Int,
    page: Int
): AiConversationHistoryDetailResp? =
    AiConversationHistoryRepository.fetchDetailPage(
        sourceType = sourceType,
        conversationId = conversationId,
        page = page,
        pageSize = effectivePageSize
    )
