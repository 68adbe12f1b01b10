package com.example.dymestyandroid.api

/**
 * 关键词全量历史搜索后端返回的分页响应。
 */
data class AiConversationHistorySearchPageResp(
    val content: List<AiConversationHistorySearchHitResp>? = null,
    val totalElements: Long? = null,
    val totalPages: Long? = null,
    val pageNumber: Long? = null,
    val pageSize: Long? = null,
    val first: Boolean? = null,
    val last: Boolean? = null,
    val empty: Boolean? = null
)
