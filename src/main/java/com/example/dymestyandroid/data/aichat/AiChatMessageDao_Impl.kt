/*
 * Implements AiChatMessageDao against the raw SQLite statement API in the same form as
 * AiChatSessionDao_Impl: each query prepares its SQL, binds arguments by 1-based position, steps
 * and closes the statement inside a performSuspending block on the given RoomDatabase.
 * replaceBySession runs the interface's default body inside a transaction.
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
public class AiChatMessageDao_Impl(
  __db: RoomDatabase,
) : AiChatMessageDao {
  /**
   * The database every method here runs on; performSuspending and performInTransactionSuspending
   * take it to get a connection for the length of one call.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for ai_chat_messages, built once in init and reused by upsertAll for every row
   * it writes.
   */
  private val __insertAdapterOfAiChatMessageEntity: EntityInsertAdapter<AiChatMessageEntity>
  init {
    this.__db = __db
    // INSERT OR REPLACE makes each insert an upsert: a row that clashes with an existing row on a
    // primary-key or unique constraint deletes that row and takes its place, so writing the same
    // message twice leaves one row holding the latest values.
    this.__insertAdapterOfAiChatMessageEntity = object : EntityInsertAdapter<AiChatMessageEntity>()
        {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ai_chat_messages` (`session_id`,`stable_key`,`role`,`content`,`message_id`,`content_language_code`,`suggestions_json`,`sort_order`) VALUES (?,?,?,?,?,?,?,?)"

      // Positions 1 to 8 must stay in the same order as the column list in createQuery. Only
      // messageId and contentLanguageCode may be SQL NULL; sortOrder is widened to Long because
      // bindLong is the statement's only integer binder.
      protected override fun bind(statement: SQLiteStatement, entity: AiChatMessageEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.stableKey)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.content)
        val _tmpMessageId: Long? = entity.messageId
        if (_tmpMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpMessageId)
        }
        val _tmpContentLanguageCode: String? = entity.contentLanguageCode
        if (_tmpContentLanguageCode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpContentLanguageCode)
        }
        statement.bindText(7, entity.suggestionsJson)
        statement.bindLong(8, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) inside a transaction, so all rows of
   * the list commit together or none do if one insert throws.
   */
  public override suspend fun upsertAll(rows: List<AiChatMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAiChatMessageEntity.insert(_connection, rows)
  }

  /**
   * Runs AiChatMessageDao's own default body for this method inside one transaction, so all of its
   * database steps commit together or are rolled back together.
   */
  public override suspend fun replaceBySession(sessionId: String, rows: List<AiChatMessageEntity>): Unit = performInTransactionSuspending(__db) {
    super@AiChatMessageDao_Impl.replaceBySession(sessionId, rows)
  }

  /**
   * Reads on a read-only connection without a transaction. The result is empty when the session
   * has no rows; rows with equal sort_order come back in no set order.
   */
  public override suspend fun listBySession(sessionId: String): List<AiChatMessageEntity> {
    val _sql: String = "SELECT * FROM ai_chat_messages WHERE session_id = ? ORDER BY sort_order ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // Columns are found by name once, before stepping, because SELECT * returns them in table
        // order; getColumnIndexOrThrow throws if the table lacks one of them.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfStableKey: Int = getColumnIndexOrThrow(_stmt, "stable_key")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        val _columnIndexOfContentLanguageCode: Int = getColumnIndexOrThrow(_stmt, "content_language_code")
        val _columnIndexOfSuggestionsJson: Int = getColumnIndexOrThrow(_stmt, "suggestions_json")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _result: MutableList<AiChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiChatMessageEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStableKey: String
          _tmpStableKey = _stmt.getText(_columnIndexOfStableKey)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfMessageId)) {
            _tmpMessageId = null
          } else {
            _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          }
          val _tmpContentLanguageCode: String?
          if (_stmt.isNull(_columnIndexOfContentLanguageCode)) {
            _tmpContentLanguageCode = null
          } else {
            _tmpContentLanguageCode = _stmt.getText(_columnIndexOfContentLanguageCode)
          }
          val _tmpSuggestionsJson: String
          _tmpSuggestionsJson = _stmt.getText(_columnIndexOfSuggestionsJson)
          val _tmpSortOrder: Int
          // The stored integer is read as 64-bit and cut down to Int, so only values in Int range
          // round-trip unchanged.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item =
              AiChatMessageEntity(_tmpSessionId,_tmpStableKey,_tmpRole,_tmpContent,_tmpMessageId,_tmpContentLanguageCode,_tmpSuggestionsJson,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * One step runs the delete; a session with no rows deletes nothing and is not an error.
   */
  public override suspend fun deleteBySession(sessionId: String) {
    val _sql: String = "DELETE FROM ai_chat_messages WHERE session_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight onto String, Long or Int, so no
     * type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
