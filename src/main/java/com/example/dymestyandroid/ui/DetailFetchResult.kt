/*
 * Bundles fetched conversation history messages with an optional empty-state reason and paging
 * details.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp

/**
 * The defaults mean one page in total, no pages cached, no conversation item, and networkOk false
 * unless set.
 */
internal data class DetailFetchResult(
    val messages: List<AiConversationHistoryMessageResp>,
    val emptyState: DetailEmptyState?,
    val totalPages: Int = 1,
    val alreadyLoadedPages: Map<Int, List<AiConversationHistoryMessageResp>> = emptyMap(),
    val conversation: AiConversationHistoryItemResp? = null,
    val networkOk: Boolean = false
)
