package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryDetailResp

/** 按页码读取会话详情页。 */
suspend fun fetchLatestDetailPage(
    sourceType: String,
    conversationId: String,
    page: Int,
    effectivePageSize: Int,
): AiConversationHistoryDetailResp? =
    AiConversationHistoryRepository.fetchDetailPage(
        sourceType,
        conversationId,
        page,
        effectivePageSize,
    )
