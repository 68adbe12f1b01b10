/*
 * Describes one search result with its source type, conversation and message identifiers, title,
 * snippet, snippet offset in the message and highlight spans; every field may be null.
 */
package com.example.dymestyandroid.api

data class AiConversationHistorySearchHitResp(
    val sourceType: String? = null,
    val conversationId: String? = null,
    val chatType: String? = null,
    val audioRecordId: Long? = null,
    val title: String? = null,
    val messageId: Long? = null,
    val role: String? = null,
    val snippet: String? = null,
    val snippetOffsetInMessage: Int? = null,
    val highlights: List<AiConversationHistorySearchHighlightResp>? = null,
    val lastMessageAt: Long? = null
)
