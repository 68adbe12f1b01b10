package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryDetailResp

/** 拉取指定页（页大小至少为 1）。 */
suspend fun fetchRemainingDetailChunk(
    sourceType: String,
    conversationId: String,
    page: Int,
    pageSize: Int,
): AiConversationHistoryDetailResp? =
    AiConversationHistoryRepository.fetchDetailPage(
        sourceType,
        conversationId,
        page,
        pageSize.coerceAtLeast(1),
    )
