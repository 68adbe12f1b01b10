/*
 * Room row caching one AI conversation's summary, with nullable fields for values that may be
 * absent and JSON strings for metadata and selected resources.
 */
package com.example.dymestyandroid.data.aihistory

import androidx.room.Entity

/**
 * The composite key allows one row per user, source type and conversation id, and cachedAt
 * defaults to the epoch milliseconds at construction.
 */
@Entity(tableName = "ai_conversation_history", primaryKeys = ["userId", "sourceType", "conversationId"])
data class AiHistoryConversationEntity(
    val userId: String,
    val sourceType: String,
    val conversationId: String,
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
    val sourceMetadataJson: String? = null,
    val selectedResourcesJson: String? = null,
    val cachedAt: Long = System.currentTimeMillis()
)
