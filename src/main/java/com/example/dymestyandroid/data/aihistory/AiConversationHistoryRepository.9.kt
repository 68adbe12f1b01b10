/*
 * Defines the result shapes for loading AI conversation history: one page of the conversation
 * list, or one conversation with its messages, each marked as coming from cache or not.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp

/**
 * Only nested result types live here. In DetailResult, every field after networkOk defaults to
 * null or empty, so a caller can build one from just the conversation, the messages and the two
 * flags.
 */
class AiConversationHistoryRepository {

    // Result of loading a conversation's details and messages.
    data class DetailResult(
        val conversation: AiConversationHistoryItemResp?,
        val messages: List<AiConversationHistoryMessageResp>,
        val fromCache: Boolean,
        val networkOk: Boolean,
        val resolvedAnchorMessageId: Long? = null,
        val resolvedSourceType: String? = null,
        val resolvedConversationId: String? = null,
        val errorCode: Int? = null,
        val errorReason: String? = null,
        val totalPages: Int? = null,
        val loadedPageNums: Set<Int> = emptySet(),
        val alreadyLoadedPages: Map<Int, List<AiConversationHistoryMessageResp>> = emptyMap()
    )

    // One page of the conversation list.
    data class ListResult(
        val items: List<AiConversationHistoryItemResp>,
        val pageNumber: Int,
        val last: Boolean,
        val fromCache: Boolean
    )
}
