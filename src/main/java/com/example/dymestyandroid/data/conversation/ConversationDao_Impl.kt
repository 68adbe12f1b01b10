/*
 * Implements ConversationDao against the raw SQLite statement API in the same form as the other
 * Room DAO implementations: each method prepares its SQL, binds arguments by 1-based position,
 * steps and closes the statement inside a performSuspending block. countForUser is a Flow that
 * re-runs its query whenever the conversations table changes.
 */
package com.example.dymestyandroid.data.conversation

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Stores per-user conversation records and reads them back. Writes run in a write transaction:
 * upsert, deleteById and clearUser pass performSuspending a read-only flag of false and a
 * transaction flag of true. Reads use a read-only connection with no transaction. listRecent and
 * getById both turn rows into entities through __readConversationRecordEntity. countForUser
 * re-queries whenever a write touches the conversations table, so any upsert or delete here makes
 * its count emit again.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every upsert. Because the query uses INSERT OR REPLACE, a
   * row that conflicts on a unique key is deleted and the new one inserted, so repeated upserts of
   * the same record replace it instead of failing.
   */
  private val __insertAdapterOfConversationRecordEntity: EntityInsertAdapter<ConversationRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConversationRecordEntity = object : EntityInsertAdapter<ConversationRecordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversations` (`id`,`userId`,`title`,`startAt`,`endAt`,`durationSec`,`transcript`,`messageCount`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // The bind positions 1 to 9 must follow the column order in createQuery; reordering either
      // one alone puts values in the wrong columns. Title is the only nullable field, so it alone
      // needs an explicit bindNull.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.userId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        statement.bindLong(4, entity.startAt)
        statement.bindLong(5, entity.endAt)
        statement.bindLong(6, entity.durationSec)
        statement.bindText(7, entity.transcript)
        // SQLite integers are 64-bit, so the Int count is widened here and narrowed back with
        // toInt when read.
        statement.bindLong(8, entity.messageCount.toLong())
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  public override suspend fun upsert(record: ConversationRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationRecordEntity.insert(_connection, record)
  }

  /**
   * Pages through one user's records, newest createdAt first. For example, limit 20 and offset 40
   * skip the 40 newest rows and return rows 41 to 60. In SQLite, a negative limit means no upper
   * bound.
   */
  public override suspend fun listRecent(userId: String, limit: Int, offset: Int): List<ConversationRecordEntity> {
    val _sql: String = "SELECT * FROM conversations WHERE userId = ? ORDER BY createdAt DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: MutableList<ConversationRecordEntity> = mutableListOf()
        // Each step moves to the next row until none remain. A user with no rows gets an empty
        // list, not null.
        while (_stmt.step()) {
          _result.add(__readConversationRecordEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countForUser(userId: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM conversations WHERE userId = ?"
    // The table-name array decides which writes re-run the block. A write to any other table does
    // not make this Flow emit.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: Int
        // COUNT(*) always produces one row, holding 0 when nothing matches. The else branch also
        // yields 0 if no row comes back. toInt truncates counts above Int.MAX_VALUE.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): ConversationRecordEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    // Only the first matching row is read, and a missing id returns null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: ConversationRecordEntity?
        if (_stmt.step()) {
          _result = __readConversationRecordEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE yields no rows, so step just runs it. Deleting an id that does not exist
        // changes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearUser(userId: String) {
    // Removes every record of the user in one statement. Other users' rows are untouched.
    val _sql: String = "DELETE FROM conversations WHERE userId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads whatever row the statement is on, so callers must call step first and get true. Column
   * indexes are looked up by name on every call, which lets it work with SELECT * in any column
   * order. getColumnIndexOrThrow throws if a column is absent. Only title is null-checked; the
   * other columns are read directly.
   */
  private fun __readConversationRecordEntity(_stmt: SQLiteStatement): ConversationRecordEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
    val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
    val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
    val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
    val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _tmpId: String
    _tmpId = _stmt.getText(_columnIndexOfId)
    val _tmpUserId: String
    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
    val _tmpTitle: String?
    if (_stmt.isNull(_columnIndexOfTitle)) {
      _tmpTitle = null
    } else {
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
    }
    val _tmpStartAt: Long
    _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
    val _tmpEndAt: Long
    _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
    val _tmpDurationSec: Long
    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
    val _tmpTranscript: String
    _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
    val _tmpMessageCount: Int
    _tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
    val _tmpCreatedAt: Long
    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
    return ConversationRecordEntity(_tmpId,_tmpUserId,_tmpTitle,_tmpStartAt,_tmpEndAt,_tmpDurationSec,_tmpTranscript,_tmpMessageCount,_tmpCreatedAt)
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to text or integer, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
