/*
 * Implements SyncQueueDao for Room on the sync_queue table that AppDatabase_Impl creates. Whole-row
 * writes go through an insert adapter and two delete/update adapters that bind every field by
 * position; reads prepare a statement, bind the arguments, resolve column indexes by name and
 * rebuild SyncOperation one row at a time. The two enums are stored as their upper-case names.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every DAO method runs its SQL through Room's performSuspending on the database passed in here.
 * Writes pass isReadOnly = false and inTransaction = true, so each write call commits as one
 * transaction or rolls back on an exception. Reads pass true and false.
 */
@Suppress("UNCHECKED_CAST")
public class SyncQueueDao_Impl(
  private val __db: RoomDatabase,
) : SyncQueueDao {
  private val __insertAdapterOfSyncOperation: EntityInsertAdapter<SyncOperation> = object :
      EntityInsertAdapter<SyncOperation>() {
    // nullif(?, 0) turns an id of 0 into NULL so the key is generated on insert, while any other
    // id is stored as given. Example: id 0 gets a new key, and id 7 is stored as 7. Because of OR
    // ABORT, inserting an id that is already present fails the statement instead of replacing the
    // row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `sync_queue` (`id`,`operation_type`,`entity_type`,`entity_id`,`payload`,`retry_count`,`created_at`,`last_retry_time`,`error_message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // The bind indexes 1 to 9 must follow the column order in createQuery. Reordering either one
    // without the other writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: SyncOperation) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, __SyncOperationType_enumToString(entity.operationType))
      statement.bindText(3, __EntityType_enumToString(entity.entityType))
      statement.bindLong(4, entity.entityId)
      statement.bindText(5, entity.payload)
      statement.bindLong(6, entity.retryCount.toLong())
      statement.bindLong(7, entity.createdAt)
      // Nullable fields are bound as explicit NULLs, so a read through isNull gives back the same
      // null.
      val _tmpLastRetryTime: Long? = entity.lastRetryTime
      if (_tmpLastRetryTime == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpLastRetryTime)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpErrorMessage)
      }
    }
  }

  private val __deleteAdapterOfSyncOperation: EntityDeleteOrUpdateAdapter<SyncOperation> = object :
      EntityDeleteOrUpdateAdapter<SyncOperation>() {
    protected override fun createQuery(): String = "DELETE FROM `sync_queue` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOperation) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfSyncOperation: EntityDeleteOrUpdateAdapter<SyncOperation> = object :
      EntityDeleteOrUpdateAdapter<SyncOperation>() {
    // The row is found by the id bound at index 10, which is the same entity.id that is written
    // back at index 1. So this adapter rewrites every other column but never moves a row to a new
    // key.
    protected override fun createQuery(): String = "UPDATE OR ABORT `sync_queue` SET `id` = ?,`operation_type` = ?,`entity_type` = ?,`entity_id` = ?,`payload` = ?,`retry_count` = ?,`created_at` = ?,`last_retry_time` = ?,`error_message` = ? WHERE `id` = ?"

    // The binding is the same as in the insert adapter, plus the trailing WHERE id at index 10.
    protected override fun bind(statement: SQLiteStatement, entity: SyncOperation) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, __SyncOperationType_enumToString(entity.operationType))
      statement.bindText(3, __EntityType_enumToString(entity.entityType))
      statement.bindLong(4, entity.entityId)
      statement.bindText(5, entity.payload)
      statement.bindLong(6, entity.retryCount.toLong())
      statement.bindLong(7, entity.createdAt)
      val _tmpLastRetryTime: Long? = entity.lastRetryTime
      if (_tmpLastRetryTime == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpLastRetryTime)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpErrorMessage)
      }
      statement.bindLong(10, entity.id)
    }
  }

  /**
   * When no row has this id, nothing is deleted and no error is raised. The affected-row count
   * from handle is dropped.
   */
  public override suspend fun delete(operation: SyncOperation): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSyncOperation.handle(_connection, operation)
  }

  /**
   * Returns the rowid of the new row. For an operation inserted with id 0, this is the key that
   * was generated, and the caller needs it to address the row later.
   */
  public override suspend fun insert(operation: SyncOperation): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncOperation.insertAndReturnId(_connection, operation)
  }

  /**
   * An operation whose id is not in the table changes nothing, and it is not inserted.
   */
  public override suspend fun update(operation: SyncOperation): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSyncOperation.handle(_connection, operation)
  }

  /**
   * Removes every queued operation for one entity at once. The entity type is matched through the
   * same upper-case string that the adapters store.
   */
  public override suspend fun deleteByEntity(entityType: EntityType, entityId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue WHERE entity_type = ? AND entity_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __EntityType_enumToString(entityType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, entityId)
      // A single step runs the DELETE. No result rows are produced.
      _stmt.step()
    }
  }

  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Orders by created_at, so the oldest operation comes first. Rows with the same created_at have
   * no defined relative order.
   */
  public override suspend fun getAll(): List<SyncOperation> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_queue ORDER BY created_at ASC"
    _connection.prepare(_sql).use { _stmt ->
      __readSyncOperations(_stmt)
    }
  }

  /**
   * There is no ORDER BY here, so the rows come back in whatever order SQLite produces.
   */
  public override suspend fun getByEntity(entityType: EntityType, entityId: Long): List<SyncOperation> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_queue WHERE entity_type = ? AND entity_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __EntityType_enumToString(entityType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, entityId)
      __readSyncOperations(_stmt)
    }
  }

  public override suspend fun getById(id: Long): SyncOperation? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_queue WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // firstOrNull returns null when no row has this id.
      __readSyncOperations(_stmt).firstOrNull()
    }
  }

  /**
   * COUNT(*) always yields one row. The 0 branch only covers a step that returns no row, and the
   * Long is narrowed to Int.
   */
  public override suspend fun getPendingCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM sync_queue"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Int
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * The query runs on collection, not on this call. createFlow re-runs it and emits a fresh count
   * each time the invalidation tracker reports a write to sync_queue, for example after insert,
   * delete or deleteByEntity.
   */
  public override fun getPendingCountFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_queue"
    return createFlow(__db, false, arrayOf("sync_queue")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Gives at most limit operations, oldest first, that have retried fewer than maxRetry times.
   * Example: with maxRetry 3 and limit 10, rows with retry_count 0, 1 or 2 qualify and the ten
   * earliest are returned. A row at 3 is skipped but stays queued.
   */
  public override suspend fun getPendingOperations(maxRetry: Int, limit: Int): List<SyncOperation> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_queue WHERE retry_count < ? ORDER BY created_at ASC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, maxRetry.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      __readSyncOperations(_stmt)
    }
  }

  /**
   * The increment happens inside SQL, so the count is never read into Kotlin and written back.
   * Example: retry_count 2 becomes 3, and last_retry_time becomes retryTime. An unknown id changes
   * nothing.
   */
  public override suspend fun incrementRetryCount(id: Long, retryTime: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sync_queue SET retry_count = retry_count + 1, last_retry_time = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, retryTime)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Overwrites error_message only. The retry count and retry time are left as they are.
   */
  public override suspend fun updateError(id: Long, error: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sync_queue SET error_message = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, error)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Shared by every SELECT * read here. The caller has already bound the arguments and still owns
   * the statement. Column indexes are resolved once before the loop, and getColumnIndexOrThrow
   * throws if a column is missing from the result.
   */
  private fun __readSyncOperations(_stmt: SQLiteStatement): List<SyncOperation> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfOperationType: Int = getColumnIndexOrThrow(_stmt, "operation_type")
    val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
    val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
    val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
    val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfLastRetryTime: Int = getColumnIndexOrThrow(_stmt, "last_retry_time")
    val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
    val _result: MutableList<SyncOperation> = mutableListOf()
    while (_stmt.step()) {
      val _item: SyncOperation
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpOperationType: SyncOperationType
      // A stored string with no matching enum constant throws IllegalArgumentException. That
      // aborts the whole read, not just this row.
      _tmpOperationType = __SyncOperationType_stringToEnum(_stmt.getText(_columnIndexOfOperationType))
      val _tmpEntityType: EntityType
      _tmpEntityType = __EntityType_stringToEnum(_stmt.getText(_columnIndexOfEntityType))
      val _tmpEntityId: Long
      _tmpEntityId = _stmt.getLong(_columnIndexOfEntityId)
      val _tmpPayload: String
      _tmpPayload = _stmt.getText(_columnIndexOfPayload)
      val _tmpRetryCount: Int
      // retry_count is read as a Long and narrowed to Int to match SyncOperation.retryCount.
      _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpLastRetryTime: Long?
      if (_stmt.isNull(_columnIndexOfLastRetryTime)) {
        _tmpLastRetryTime = null
      } else {
        _tmpLastRetryTime = _stmt.getLong(_columnIndexOfLastRetryTime)
      }
      val _tmpErrorMessage: String?
      if (_stmt.isNull(_columnIndexOfErrorMessage)) {
        _tmpErrorMessage = null
      } else {
        _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
      }
      _item = SyncOperation(
        id = _tmpId,
        operationType = _tmpOperationType,
        entityType = _tmpEntityType,
        entityId = _tmpEntityId,
        payload = _tmpPayload,
        retryCount = _tmpRetryCount,
        createdAt = _tmpCreatedAt,
        lastRetryTime = _tmpLastRetryTime,
        errorMessage = _tmpErrorMessage,
      )
      _result.add(_item)
    }
    return _result
  }

  /**
   * This when has no else branch. Adding a SyncOperationType constant stops compilation here until
   * a branch is added. __SyncOperationType_stringToEnum also needs a matching branch, or rows
   * written with the new name fail to load.
   */
  private fun __SyncOperationType_enumToString(_value: SyncOperationType): String = when (_value) {
    SyncOperationType.CREATE_FOLDER -> "CREATE_FOLDER"
    SyncOperationType.UPDATE_FOLDER -> "UPDATE_FOLDER"
    SyncOperationType.DELETE_FOLDER -> "DELETE_FOLDER"
    SyncOperationType.UPDATE_FILE -> "UPDATE_FILE"
    SyncOperationType.DELETE_FILE -> "DELETE_FILE"
    SyncOperationType.MOVE_FILE -> "MOVE_FILE"
  }

  /**
   * Matching is exact and case-sensitive against the names written by
   * __SyncOperationType_enumToString.
   */
  private fun __SyncOperationType_stringToEnum(_value: String): SyncOperationType = when (_value) {
    "CREATE_FOLDER" -> SyncOperationType.CREATE_FOLDER
    "UPDATE_FOLDER" -> SyncOperationType.UPDATE_FOLDER
    "DELETE_FOLDER" -> SyncOperationType.DELETE_FOLDER
    "UPDATE_FILE" -> SyncOperationType.UPDATE_FILE
    "DELETE_FILE" -> SyncOperationType.DELETE_FILE
    "MOVE_FILE" -> SyncOperationType.MOVE_FILE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  private fun __EntityType_enumToString(_value: EntityType): String = when (_value) {
    EntityType.FOLDER -> "FOLDER"
    EntityType.FILE -> "FILE"
  }

  /**
   * A value other than FOLDER or FILE in entity_type makes any read that reaches it throw.
   */
  private fun __EntityType_stringToEnum(_value: String): EntityType = when (_value) {
    "FOLDER" -> EntityType.FOLDER
    "FILE" -> EntityType.FILE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Room asks each DAO for the type converter classes it needs. This one needs none because both
   * enums are mapped by the private functions above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
