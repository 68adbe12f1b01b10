package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp

/** 同一 (sourceType, conversationId) 下的多条命中，用于搜索结果分组展示。 */
internal data class AiHistorySearchHitGroup(
    val sourceType: String,
    val conversationId: String,
    val chatType: String?,
    val title: String,
    val hits: List<AiConversationHistorySearchHitResp>,
)
