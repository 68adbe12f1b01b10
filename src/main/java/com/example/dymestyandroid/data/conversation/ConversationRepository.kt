/*
 * Wraps each ConversationDao call in a method that takes a Context and fetches the shared database
 * singleton, so callers need no DAO reference.
 */
package com.example.dymestyandroid.data.conversation

import android.content.Context

@Deprecated(message = "Replaced by AiConversationHistoryRepository")
object ConversationRepository {
    /**
     * Saving a record whose key already exists replaces it.
     */
    suspend fun save(ctx: Context, rec: ConversationRecordEntity) {
        ConversationDatabase.get(ctx).conversationDao().upsert(rec)
    }

    /**
     * Returns one page of the user's records, newest first.
     */
    suspend fun list(ctx: Context, userId: String, limit: Int, offset: Int): List<ConversationRecordEntity> =
        ConversationDatabase.get(ctx).conversationDao().listRecent(userId, limit, offset)

    /**
     * Null when no record has this id.
     */
    suspend fun get(ctx: Context, id: String): ConversationRecordEntity? =
        ConversationDatabase.get(ctx).conversationDao().getById(id)

    suspend fun delete(ctx: Context, id: String) = ConversationDatabase.get(ctx).conversationDao().deleteById(id)

    /**
     * Deletes only this user's records; other users' rows stay.
     */
    suspend fun clearAll(ctx: Context, userId: String) =
        ConversationDatabase.get(ctx).conversationDao().clearUser(userId)
}
