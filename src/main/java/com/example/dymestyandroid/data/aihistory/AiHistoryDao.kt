/*
 * Keeps a local cache of AI conversations and their messages for each user. Conversation rows are
 * keyed by user, source type and conversation id, and message rows add a message key.
 * Conversations are read a page at a time. A conversation's messages can be read whole, as the
 * newest slice, or as a page in ascending order. The two @Transaction methods chain the delete and
 * insert queries, so a conversation's messages are swapped or removed as one step.
 */
package com.example.dymestyandroid.data.aihistory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AiHistoryDao {
    /**
     * lastMessageAt is compared as text, and COALESCE turns null into '', so undated conversations
     * sort last in the descending order. Ties go to the newest cachedAt. Example: limit 20 with
     * offset 20 returns the second page.
     */
    @Query("SELECT * FROM ai_conversation_history WHERE userId = :userId ORDER BY COALESCE(lastMessageAt, '') DESC, cachedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun listConversations(userId: String, limit: Int, offset: Int): List<AiHistoryConversationEntity>

    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so every column
     * takes the new value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversations(items: List<AiHistoryConversationEntity>)

    /**
     * SQLite sorts a null sortOrder first in ascending order; cachedAt breaks ties.
     */
    @Query("SELECT * FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId ORDER BY sortOrder ASC, cachedAt ASC")
    suspend fun listMessages(userId: String, sourceType: String, conversationId: String): List<AiHistoryMessageEntity>

    /**
     * Returns the newest `limit` messages in descending order, so callers must reverse them to
     * show oldest first.
     */
    @Query("SELECT * FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId ORDER BY sortOrder DESC LIMIT :limit")
    suspend fun listMessagesTail(userId: String, sourceType: String, conversationId: String, limit: Int): List<AiHistoryMessageEntity>

    @Query("SELECT * FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId ORDER BY sortOrder ASC LIMIT :limit OFFSET :offset")
    suspend fun listMessagesPage(userId: String, sourceType: String, conversationId: String, limit: Int, offset: Int): List<AiHistoryMessageEntity>

    /**
     * Only the given keys are overwritten; other cached messages stay, which is why
     * replaceMessagesForConversation clears the conversation first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(items: List<AiHistoryMessageEntity>)

    @Query("DELETE FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId")
    suspend fun clearMessagesForConversation(userId: String, sourceType: String, conversationId: String)

    @Query("SELECT COUNT(*) FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId")
    suspend fun countMessages(userId: String, sourceType: String, conversationId: String): Int

    /**
     * Returns null when no row is cached for the key.
     */
    @Query("SELECT * FROM ai_conversation_history WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId LIMIT 1")
    suspend fun getConversation(userId: String, sourceType: String, conversationId: String): AiHistoryConversationEntity?

    @Query("DELETE FROM ai_conversation_history_message WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId")
    suspend fun deleteMessages(userId: String, sourceType: String, conversationId: String)

    @Query("DELETE FROM ai_conversation_history WHERE userId = :userId AND sourceType = :sourceType AND conversationId = :conversationId")
    suspend fun deleteConversation(userId: String, sourceType: String, conversationId: String)

    @Transaction
    suspend fun deleteConversationCascade(userId: String, sourceType: String, conversationId: String) {
        deleteMessages(userId, sourceType, conversationId)
        deleteConversation(userId, sourceType, conversationId)
    }

    /**
     * Runs in one transaction, so readers never see the cleared but not yet refilled state.
     */
    @Transaction
    suspend fun replaceMessagesForConversation(
        userId: String,
        sourceType: String,
        conversationId: String,
        messages: List<AiHistoryMessageEntity>,
    ) {
        clearMessagesForConversation(userId, sourceType, conversationId)
        // An empty list leaves the conversation with no cached messages; the old ones are not
        // kept.
        if (messages.isEmpty()) return
        upsertMessages(messages)
    }
}
