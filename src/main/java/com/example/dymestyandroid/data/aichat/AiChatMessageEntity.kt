/*
 * Room row for one cached chat message. The composite key of session and stable key means a
 * reinserted row with the same pair replaces the old one under the DAO's REPLACE strategy. The
 * session index serves per-session lookups and deletes.
 */
package com.example.dymestyandroid.data.aichat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "ai_chat_messages",
    primaryKeys = ["session_id", "stable_key"],
    indices = [Index("session_id")],
)
data class AiChatMessageEntity(
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "stable_key") val stableKey: String,
    @ColumnInfo(name = "role") val role: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "message_id") val messageId: Long?,
    @ColumnInfo(name = "content_language_code") val contentLanguageCode: String?,
    @ColumnInfo(name = "suggestions_json") val suggestionsJson: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
)
