/*
 * Bundles a conversation, a page of its messages, the resolved anchor message id and a reason
 * string; any of these may be null.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryDetailResp(
    val conversation: AiConversationHistoryItemResp? = null,
    val messagePage: AiConversationHistoryMessagePageResp? = null,
    val resolvedAnchorMessageId: Long? = null,
    val reason: String? = null
)
