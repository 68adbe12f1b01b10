/*
 * Pairs a sourceType with a conversationId, and neither string may be null.
 */
package com.example.dymestyandroid.api

data class AiConversationHistoryDeleteItem(
    val sourceType: String,
    val conversationId: String
)
