/*
 * Carries one page of conversation history items with paging totals, page number and size, and
 * first, last and empty flags, all nullable.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryPageResp(
    val content: List<AiConversationHistoryItemResp>? = null,
    val totalElements: Long? = null,
    val totalPages: Long? = null,
    val pageNumber: Long? = null,
    val pageSize: Long? = null,
    val first: Boolean? = null,
    val last: Boolean? = null,
    val empty: Boolean? = null
)
