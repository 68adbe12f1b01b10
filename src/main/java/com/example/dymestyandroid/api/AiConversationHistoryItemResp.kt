/*
 * Holds one conversation history entry as the API returns it. Every field is nullable and defaults
 * to null, and the timestamps stay unparsed strings, so callers must handle absent or raw values.
 */
package com.example.dymestyandroid.api

/**
 * sourceMetadata keeps untyped values as Any, and selectedResources reuses the chat resource type.
 */
data class AiConversationHistoryItemResp(
    val sourceType: String? = null,
    val conversationId: String? = null,
    val chatType: String? = null,
    val audioRecordId: Long? = null,
    val title: String? = null,
    val summary: String? = null,
    val status: String? = null,
    val startedAt: String? = null,
    val lastMessageAt: String? = null,
    val endedAt: String? = null,
    val durationSeconds: Int? = null,
    val messageCount: Int? = null,
    val sourceMetadata: Map<String, Any>? = null,
    val selectedResources: List<AiChatSelectedResourceResp>? = null,
)
