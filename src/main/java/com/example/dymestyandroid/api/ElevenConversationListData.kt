/*
 * Holds one page of conversation summaries along with its paging figures; every field is nullable
 * and defaults to null when absent.
 */
package com.example.dymestyandroid.api

data class ElevenConversationListData(
    val content: List<ElevenConversationSummary>? = null,
    val totalElements: Long? = null,
    val totalPages: Long? = null,
    val pageNumber: Long? = null,
    val pageSize: Long? = null,
    val first: Boolean? = null,
    val last: Boolean? = null,
    val empty: Boolean? = null
)
