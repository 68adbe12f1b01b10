package com.example.dymestyandroid.api

/**
 * 关键词全量历史搜索请求。
 */
data class AiConversationHistorySearchReq(
    val keyword: String,
    val sourceType: String? = null,
    val chatType: String? = null,
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val caseSensitive: Boolean = false,
    val snippetRadius: Int = 60,
    val audioRecordId: Long? = null
)
