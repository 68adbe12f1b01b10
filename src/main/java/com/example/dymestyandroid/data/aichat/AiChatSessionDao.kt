/*
 * Declares the Room queries for chat-session rows grouped by scope_key, with a replace that
 * rewrites one scope's whole list in a single transaction.
 */
package com.example.dymestyandroid.data.aichat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AiChatSessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<AiChatSessionEntity>)

    @Query("DELETE FROM ai_chat_sessions WHERE scope_key = :scopeKey")
    suspend fun deleteByScope(scopeKey: String)

    @Transaction
    suspend fun replaceByScope(scopeKey: String, rows: List<AiChatSessionEntity>) {
        deleteByScope(scopeKey)
        if (rows.isNotEmpty()) upsertAll(rows)
    }

    /**
     * Rows with the same sort_order are returned with the most recently updated one first.
     */
    @Query(
        """
        SELECT * FROM ai_chat_sessions
        WHERE scope_key = :scopeKey
        ORDER BY sort_order ASC, updated_at DESC
        LIMIT :limit
        """,
    )
    suspend fun listByScope(scopeKey: String, limit: Int): List<AiChatSessionEntity>
}
