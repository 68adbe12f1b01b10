package com.example.dymestyandroid.data.aichat

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per (sessionId, stableKey); the sessionId index serves the per-session list and delete
 * queries.
 */
@Entity(
    tableName = "ai_chat_messages",
    primaryKeys = ["sessionId", "stableKey"],
    indices = [Index("sessionId")],
)
data class AiChatMessageEntity(
    val sessionId: String,
    val stableKey: String,
    val role: String,
    val content: String,
    val messageId: Long?,
    val contentLanguageCode: String?,
    val suggestionsJson: String,
    val sortOrder: Int,
)
