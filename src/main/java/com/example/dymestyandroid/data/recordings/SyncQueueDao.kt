/*
 * Room DAO over the sync operation queue. Callers insert an operation, fetch a batch of pending
 * ones, and then delete each row by id or bump its retry count and record an error. Counts are
 * also exposed as a Flow for observers.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncQueueDao {
    @Delete
    suspend fun delete(operation: SyncOperation)

    /**
     * Drops every queued operation for one entity at once, whatever its type.
     */
    @Query("DELETE FROM sync_operation_queue WHERE entityType = :entityType AND entityId = :entityId")
    suspend fun deleteByEntity(entityType: EntityType, entityId: Long)

    @Query("DELETE FROM sync_operation_queue WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM sync_operation_queue ORDER BY createdAt ASC")
    suspend fun getAll(): List<SyncOperation>

    @Query("SELECT * FROM sync_operation_queue WHERE entityType = :entityType AND entityId = :entityId")
    suspend fun getByEntity(entityType: EntityType, entityId: Long): List<SyncOperation>

    @Query("SELECT * FROM sync_operation_queue WHERE id = :id")
    suspend fun getById(id: Long): SyncOperation?

    @Query("SELECT COUNT(*) FROM sync_operation_queue")
    suspend fun getPendingCount(): Int

    /**
     * Room re-emits this count whenever the queue table changes.
     */
    @Query("SELECT COUNT(*) FROM sync_operation_queue")
    fun getPendingCountFlow(): Flow<Int>

    /**
     * With the defaults, this returns at most 10 of the oldest rows with fewer than 3 retries.
     * Rows that reach 3 retries are skipped here but still counted by getPendingCount.
     */
    @Query("SELECT * FROM sync_operation_queue WHERE retryCount < :maxRetry ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getPendingOperations(maxRetry: Int = 3, limit: Int = 10): List<SyncOperation>

    /**
     * The increment happens in SQL, so no read is needed first, and an unknown id changes nothing.
     */
    @Query("UPDATE sync_operation_queue SET retryCount = retryCount + 1, lastRetryTime = :retryTime WHERE id = :id")
    suspend fun incrementRetryCount(id: Long, retryTime: Long = System.currentTimeMillis())

    /**
     * Returns the row id that Room generated for the new operation.
     */
    @Insert
    suspend fun insert(operation: SyncOperation): Long

    @Update
    suspend fun update(operation: SyncOperation)

    @Query("UPDATE sync_operation_queue SET errorMessage = :error WHERE id = :id")
    suspend fun updateError(id: Long, error: String)
}
