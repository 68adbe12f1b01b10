/*
 * Carries one page of history messages together with paging metadata: total counts, the current
 * page number and size, and first, last and empty flags.
 */
package com.example.dymestyandroid.api

/**
 * Every field is nullable, so a null content list is a separate case from an empty one.
 */
data class AiConversationHistoryMessagePageResp(
    val content: List<AiConversationHistoryMessageResp>? = null,
    val totalElements: Long? = null,
    val totalPages: Long? = null,
    val pageNumber: Long? = null,
    val pageSize: Long? = null,
    val first: Boolean? = null,
    val last: Boolean? = null,
    val empty: Boolean? = null,
)
