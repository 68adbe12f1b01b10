/*
 * Implements SchedulePipelineDao for Room on the two spool tables that SchedulePipelineDatabase_Impl
 * creates. Inserts go through insert adapters that bind every field by position; reads prepare a
 * statement, bind the arguments, resolve column indexes by name and rebuild the entities one row
 * at a time. The IN (...) list of deleteUplinksBySeqs is expanded to one placeholder per value.
 */
package com.example.dymestyandroid.data.schedule

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method here uses performSuspending in the same way. Writes run in their own transaction,
 * and reads run read-only without one.
 */
@Suppress("UNCHECKED_CAST")
public class SchedulePipelineDao_Impl(
  private val __db: RoomDatabase,
) : SchedulePipelineDao {
  private val __insertAdapterOfScheduleDownlinkSpoolEntity: EntityInsertAdapter<ScheduleDownlinkSpoolEntity> = object :
      EntityInsertAdapter<ScheduleDownlinkSpoolEntity>() {
    // As in the other insert adapters, an id of 0 becomes NULL so a key is generated, and OR ABORT
    // fails on an id that already exists.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `schedule_downlink_spool` (`id`,`userUid`,`itemJson`,`createdAtMs`) VALUES (nullif(?, 0),?,?,?)"

    // Bind positions 1 to 4 follow the column list in createQuery.
    protected override fun bind(statement: SQLiteStatement, entity: ScheduleDownlinkSpoolEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.userUid)
      statement.bindText(3, entity.itemJson)
      statement.bindLong(4, entity.createdAtMs)
    }
  }

  private val __insertAdapterOfScheduleUplinkSpoolEntity: EntityInsertAdapter<ScheduleUplinkSpoolEntity> = object :
      EntityInsertAdapter<ScheduleUplinkSpoolEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `schedule_uplink_spool` (`id`,`userUid`,`localOpSeq`,`eventId`,`opJson`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ScheduleUplinkSpoolEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.userUid)
      statement.bindLong(3, entity.localOpSeq)
      // eventId may be null, and it is stored as SQL NULL so that listUplinks reads it back as
      // null.
      val _tmpEventId: Long? = entity.eventId
      if (_tmpEventId == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpEventId)
      }
      statement.bindText(5, entity.opJson)
    }
  }

  /**
   * The whole list is inserted inside one transaction. If any row aborts, the exception rolls back
   * the rows before it as well. An empty list inserts nothing.
   */
  public override suspend fun insertDownlinks(rows: List<ScheduleDownlinkSpoolEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduleDownlinkSpoolEntity.insert(_connection, rows)
  }

  /**
   * Returns the rowid of the new uplink row, which is the generated key when the row's id was 0.
   */
  public override suspend fun insertUplink(row: ScheduleUplinkSpoolEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduleUplinkSpoolEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Deletes every downlink row of this user and leaves other users' rows untouched.
   */
  public override suspend fun clearDownlinksForUser(uid: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_downlink_spool WHERE userUid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    }
  }

  /**
   * Deletes every uplink row of this user, whatever its localOpSeq.
   */
  public override suspend fun clearUplinksForUser(uid: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_uplink_spool WHERE userUid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    }
  }

  /**
   * Reads without removing anything. The rows stay in the spool until deleteDownlinkById or
   * clearDownlinksForUser removes them. Ordering by id gives the earliest-inserted rows first, and
   * limit caps how many come back.
   */
  public override suspend fun peekDownlinks(uid: Long, limit: Int): List<ScheduleDownlinkSpoolEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM schedule_downlink_spool WHERE userUid = ? ORDER BY id ASC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      __readScheduleDownlinkSpoolEntities(_stmt)
    }
  }

  /**
   * A missing id deletes nothing and raises no error.
   */
  public override suspend fun deleteDownlinkById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM schedule_downlink_spool WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Same order as peekDownlinks, with no cap on the number of rows.
   */
  public override suspend fun listDownlinksForUser(uid: Long): List<ScheduleDownlinkSpoolEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM schedule_downlink_spool WHERE userUid = ? ORDER BY id ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      __readScheduleDownlinkSpoolEntities(_stmt)
    }
  }

  /**
   * COUNT(*) always returns one row, so 0 is only a fallback. The Long is narrowed to Int.
   */
  public override suspend fun countUplinks(uid: Long): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM schedule_uplink_spool WHERE userUid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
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
   * Rows come back ordered by localOpSeq, the same key that deleteUplinksBySeqs and
   * updateUplinkOpJson use to address them.
   */
  public override suspend fun listUplinks(uid: Long): List<ScheduleUplinkSpoolEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM schedule_uplink_spool WHERE userUid = ? ORDER BY localOpSeq ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUserUid: Int = getColumnIndexOrThrow(_stmt, "userUid")
      val _columnIndexOfLocalOpSeq: Int = getColumnIndexOrThrow(_stmt, "localOpSeq")
      val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
      val _columnIndexOfOpJson: Int = getColumnIndexOrThrow(_stmt, "opJson")
      val _result: MutableList<ScheduleUplinkSpoolEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ScheduleUplinkSpoolEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUserUid: Long
        _tmpUserUid = _stmt.getLong(_columnIndexOfUserUid)
        val _tmpLocalOpSeq: Long
        _tmpLocalOpSeq = _stmt.getLong(_columnIndexOfLocalOpSeq)
        val _tmpEventId: Long?
        if (_stmt.isNull(_columnIndexOfEventId)) {
          _tmpEventId = null
        } else {
          _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
        }
        val _tmpOpJson: String
        _tmpOpJson = _stmt.getText(_columnIndexOfOpJson)
        _item = ScheduleUplinkSpoolEntity(
          id = _tmpId,
          userUid = _tmpUserUid,
          localOpSeq = _tmpLocalOpSeq,
          eventId = _tmpEventId,
          opJson = _tmpOpJson,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * The SQL is built on every call because the number of placeholders depends on seqs.size.
   * Example: uid 8 with seqs [4, 5, 9] gives "userUid = ? AND localOpSeq IN (?,?,?)", binding 8 at
   * index 1 and 4, 5, 9 at indexes 2 to 4. An empty list produces "IN ()", which SQLite accepts
   * and which matches no rows.
   */
  public override suspend fun deleteUplinksBySeqs(uid: Long, seqs: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM schedule_uplink_spool WHERE userUid = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND localOpSeq IN (")
    val _inputSize: Int = seqs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid)
      _argIndex = 2
      // Index 1 is taken by uid, so the sequence values start at 2 and advance one per element, in
      // list order.
      for (_item: Long in seqs) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Changes only the opJson of the row identified by this user and localOpSeq. When no row
   * matches, nothing changes and no row is added.
   */
  public override suspend fun updateUplinkOpJson(uid: Long, seq: Long, opJson: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE schedule_uplink_spool SET opJson = ? WHERE userUid = ? AND localOpSeq = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, opJson)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid)
      _argIndex = 3
      _stmt.bindLong(_argIndex, seq)
      _stmt.step()
    }
  }

  /**
   * Shared by peekDownlinks and listDownlinksForUser, which bind their own arguments before
   * calling it. The helper reads the statement until step returns false.
   */
  private fun __readScheduleDownlinkSpoolEntities(_stmt: SQLiteStatement): List<ScheduleDownlinkSpoolEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserUid: Int = getColumnIndexOrThrow(_stmt, "userUid")
    val _columnIndexOfItemJson: Int = getColumnIndexOrThrow(_stmt, "itemJson")
    val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
    val _result: MutableList<ScheduleDownlinkSpoolEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: ScheduleDownlinkSpoolEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpUserUid: Long
      _tmpUserUid = _stmt.getLong(_columnIndexOfUserUid)
      val _tmpItemJson: String
      _tmpItemJson = _stmt.getText(_columnIndexOfItemJson)
      val _tmpCreatedAtMs: Long
      _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
      _item = ScheduleDownlinkSpoolEntity(
        id = _tmpId,
        userUid = _tmpUserUid,
        itemJson = _tmpItemJson,
        createdAtMs = _tmpCreatedAtMs,
      )
      _result.add(_item)
    }
    return _result
  }

  /**
   * This DAO needs no type converters, so the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
