/*
 * Paging and optional filter parameters for a history list request, defaulting to page 1 with 20
 * items.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryListReq(
    val pageNum: Int = 1,
    val pageSize: Int = 20,
    val sourceType: String? = null,
    val chatType: String? = null,
)
