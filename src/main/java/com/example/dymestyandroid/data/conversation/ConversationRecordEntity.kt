/*
 * A conversation record for a user, with its time span, duration, transcript and message count;
 * the id and createdAt are filled at construction unless given.
 */
package com.example.dymestyandroid.data.conversation

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Deprecated(message = "Replaced by ai_history_db / AiConversationHistoryRepository")
@Entity(tableName = "conversations")
data class ConversationRecordEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val title: String?,
    val startAt: Long,
    val endAt: Long,
    val durationSec: Long,
    val transcript: String,
    val messageCount: Int,
    val createdAt: Long = System.currentTimeMillis()
)
