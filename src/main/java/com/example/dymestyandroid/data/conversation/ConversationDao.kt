/*
 * Declares the Room queries over the conversations table, keyed by id and filtered by userId. Room
 * generates the implementation, and callers reach it through ConversationDatabase.
 */
package com.example.dymestyandroid.data.conversation

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for local conversation transcripts.
 */
@Deprecated(message = "Replaced by AiHistoryDao")
@Dao
interface ConversationDao {
  /**
   * REPLACE turns insert into upsert: a row that conflicts with the new record's key is deleted
   * and the new one inserted.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(record: ConversationRecordEntity)

  /**
   * Newest first; limit 20 with offset 40 returns the third page of 20.
   */
  @Query("SELECT * FROM conversations WHERE userId = :userId ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
  suspend fun listRecent(userId: String, limit: Int, offset: Int): List<ConversationRecordEntity>

  /**
   * Not suspend, because the Flow re-emits the count whenever the conversations table changes.
   */
  @Query("SELECT COUNT(*) FROM conversations WHERE userId = :userId")
  fun countForUser(userId: String): Flow<Int>

  /**
   * Null when no row has this id.
   */
  @Query("SELECT * FROM conversations WHERE id = :id")
  suspend fun getById(id: String): ConversationRecordEntity?

  @Query("DELETE FROM conversations WHERE id = :id")
  suspend fun deleteById(id: String)

  @Query("DELETE FROM conversations WHERE userId = :userId")
  suspend fun clearUser(userId: String)
}
