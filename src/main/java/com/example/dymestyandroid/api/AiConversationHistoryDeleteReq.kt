/*
 * Holds one sourceType and conversationId pair plus a list of item pairs, each field nullable and
 * null by default.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryDeleteReq(
    val sourceType: String? = null,
    val conversationId: String? = null,
    val items: List<AiConversationHistoryDeleteItem>? = null
)
