/*
 * Room access to cached AI chat message rows, keyed by session. Reads return a session's rows in
 * sort order. replaceBySession deletes and then inserts inside one transaction, so a session's
 * stored list is swapped as a whole.
 */
package com.example.dymestyandroid.data.aichat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AiChatMessageDao {
    /** Returns the rows for a session, ordered by [AiChatMessageEntity.sortOrder]. */
    @Query(
        "SELECT * FROM ai_chat_messages WHERE session_id = :sessionId ORDER BY sort_order ASC",
    )
    suspend fun listBySession(sessionId: String): List<AiChatMessageEntity>

    @Transaction
    suspend fun replaceBySession(
        sessionId: String,
        rows: List<AiChatMessageEntity>,
    ) {
        deleteBySession(sessionId)
        // An empty list leaves the session with no rows, because the delete has already run.
        if (rows.isEmpty()) return
        upsertAll(rows)
    }

    @Query("DELETE FROM ai_chat_messages WHERE session_id = :sessionId")
    suspend fun deleteBySession(sessionId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AiChatMessageEntity>)
}
