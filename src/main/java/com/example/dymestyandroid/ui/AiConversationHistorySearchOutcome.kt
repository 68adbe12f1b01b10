/*
 * Carries one page of AI conversation history search hits with paging totals, or an error message
 * and code, flagged by succeeded.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp

internal data class AiConversationHistorySearchOutcome(
    val hits: List<AiConversationHistorySearchHitResp>,
    val pageNumber: Int,
    val last: Boolean,
    val totalElements: Long,
    val errorMessage: String?,
    val errorCode: Int?,
    val succeeded: Boolean,
)
