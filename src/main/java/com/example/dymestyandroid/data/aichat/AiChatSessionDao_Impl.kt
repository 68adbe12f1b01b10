/*
 * Implements AiChatSessionDao against the raw SQLite statement API: each method prepares SQL,
 * binds arguments by 1-based position, steps and closes the statement inside a performSuspending
 * block on the given RoomDatabase. Inserts share one EntityInsertAdapter built in the constructor,
 * and its column list and bind order must stay aligned. replaceByScope runs the interface's
 * default body inside a transaction, so its delete and its insert commit or roll back together.
 */
package com.example.dymestyandroid.data.aichat

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AiChatSessionDao_Impl(
    __db: RoomDatabase,
) : AiChatSessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAiChatSessionEntity: EntityInsertAdapter<AiChatSessionEntity>
  init {
    this.__db = __db
    // The nine placeholders map one-to-one to the bind indexes below, so adding a column means
    // extending both the SQL and bind in the same order.
    this.__insertAdapterOfAiChatSessionEntity = object : EntityInsertAdapter<AiChatSessionEntity>()
        {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ai_chat_sessions` (`scope_session_id`,`scope_key`,`session_id`,`title`,`chat_type`,`audio_record_id`,`last_message_at`,`sort_order`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AiChatSessionEntity) {
        statement.bindText(1, entity.scopeSessionId)
        statement.bindText(2, entity.scopeKey)
        statement.bindText(3, entity.sessionId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.chatType)
        // Int fields are widened to Long for binding and narrowed back with toInt when read.
        statement.bindLong(6, entity.audioRecordId.toLong())
        statement.bindText(7, entity.lastMessageAt)
        statement.bindLong(8, entity.sortOrder.toLong())
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * The arguments mark a write (not read-only) that runs inside a transaction, so a batch either
   * inserts fully or not at all; conflicting rows are replaced, not rejected.
   */
  public override suspend fun upsertAll(rows: List<AiChatSessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAiChatSessionEntity.insert(_connection, rows)
  }

  /**
   * super calls the interface's default body, so deleteByScope and upsertAll run in the same
   * transaction and a failed insert also undoes the delete.
   */
  public override suspend fun replaceByScope(scopeKey: String, rows: List<AiChatSessionEntity>): Unit = performInTransactionSuspending(__db) {
    super@AiChatSessionDao_Impl.replaceByScope(scopeKey, rows)
  }

  public override suspend fun listByScope(scopeKey: String, limit: Int): List<AiChatSessionEntity> {
    val _sql: String = "\n        SELECT * FROM ai_chat_sessions\n        WHERE scope_key = ?\n        ORDER BY sort_order ASC, updated_at DESC\n        LIMIT ?\n        "
    // Read-only access with no transaction, since the query only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no limit, so a limit of -1 returns every session in
        // the scope.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indexes are looked up once, before the loop; getColumnIndexOrThrow fails the
        // whole query if the table lacks a named column.
        val _columnIndexOfScopeSessionId: Int = getColumnIndexOrThrow(_stmt, "scope_session_id")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scope_key")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chat_type")
        val _columnIndexOfAudioRecordId: Int = getColumnIndexOrThrow(_stmt, "audio_record_id")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "last_message_at")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<AiChatSessionEntity> = mutableListOf()
        // Each step moves to the next row and the loop ends after the last one, so an empty scope
        // yields an empty list.
        while (_stmt.step()) {
          val _item: AiChatSessionEntity
          val _tmpScopeSessionId: String
          _tmpScopeSessionId = _stmt.getText(_columnIndexOfScopeSessionId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpChatType: String
          _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          val _tmpAudioRecordId: Int
          _tmpAudioRecordId = _stmt.getLong(_columnIndexOfAudioRecordId).toInt()
          val _tmpLastMessageAt: String
          _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor arguments are positional, so their order must match
          // AiChatSessionEntity's parameter order.
          _item =
              AiChatSessionEntity(_tmpScopeSessionId,_tmpScopeKey,_tmpSessionId,_tmpTitle,_tmpChatType,_tmpAudioRecordId,_tmpLastMessageAt,_tmpSortOrder,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByScope(scopeKey: String) {
    val _sql: String = "DELETE FROM ai_chat_sessions WHERE scope_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        // A single step runs the delete; deleting a scope that has no rows removes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is plain text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
