/*
 * Room row for one cached chat session in ai_chat_sessions. It is keyed by scopeSessionId rather
 * than sessionId, so the same sessionId can be stored under different scope keys.
 */
package com.example.dymestyandroid.data.aichat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves filtering on scope_key and ordering by last_message_at. Because
 * last_message_at is text, that ordering is lexical.
 */
@Entity(
    tableName = "ai_chat_sessions",
    indices = [Index(value = ["scope_key", "last_message_at"])],
)
/**
 * updatedAt defaults to construction time in epoch milliseconds.
 */
data class AiChatSessionEntity(
    @PrimaryKey @ColumnInfo(name = "scope_session_id") val scopeSessionId: String,
    @ColumnInfo(name = "scope_key") val scopeKey: String,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "chat_type") val chatType: String,
    @ColumnInfo(name = "audio_record_id") val audioRecordId: Int,
    @ColumnInfo(name = "last_message_at") val lastMessageAt: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
)
