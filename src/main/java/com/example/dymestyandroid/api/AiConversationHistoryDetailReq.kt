/*
 * Identifies a conversation by sourceType and conversationId; paging defaults to page 1 with 50
 * per page, and anchorMessageId is optional.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryDetailReq(
    val sourceType: String,
    val conversationId: String,
    val pageNum: Int = 1,
    val pageSize: Int = 50,
    val anchorMessageId: Long? = null
)
