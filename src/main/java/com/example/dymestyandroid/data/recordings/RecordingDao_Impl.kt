/*
 * Implements RecordingDao for Room on top of two SQLite tables, folders and recordings.
 * Whole-entity writes go through three adapter objects that bind every field by position. Reads
 * prepare a statement, bind the arguments, resolve column indexes by name and rebuild FolderEntity
 * or RecordingEntity one row at a time. Every suspend method runs its block through
 * performSuspending, which supplies a connection, and `use` closes each prepared statement when
 * the block ends. SyncStatus is stored as its upper-case name and segment lists as JSON text via
 * RecordingTypeConverters; the class keeps no other state between calls.
 */
package com.example.dymestyandroid.data.recordings

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.dymestyandroid.api.Segment
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the database that every method hands to performSuspending or createFlow. The class
 * declares no var fields, so its behaviour depends only on that database and on the converter
 * instance created below.
 */
@Suppress("UNCHECKED_CAST")
public class RecordingDao_Impl(
  private val __db: RoomDatabase,
) : RecordingDao {
  /**
   * Folder rows are written with INSERT OR IGNORE, so an insert that hits a uniqueness or
   * primary-key conflict is dropped without an error and the stored row keeps its old values.
   * insertFolder therefore never overwrites an existing folder; the update methods further down
   * are the way to change one.
   */
  private val __insertAdapterOfFolderEntity: EntityInsertAdapter<FolderEntity> = object :
      EntityInsertAdapter<FolderEntity>() {
    // The eleven placeholders are numbered 1 to 11 in the column order written here, and bind
    // below must use exactly that numbering. Adding or reordering a column means changing this
    // list and every bind index together, or values land in the wrong columns.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `folders` (`name`,`uid`,`isStarred`,`group_code`,`sync_status`,`last_sync_time`,`server_updated_at`,`server_created_at`,`sync_error`,`is_marked_deleted`,`file_count`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Booleans become 1 or 0, and nullable fields become SQL NULL rather than a sentinel, so the
    // read paths can tell a missing value from zero or empty text by calling isNull.
    protected override fun bind(statement: SQLiteStatement, entity: FolderEntity) {
      statement.bindText(1, entity.name)
      // The Int uid is widened to Long for binding; the read paths narrow it back with toInt.
      statement.bindLong(2, entity.uid.toLong())
      val _tmp: Int = if (entity.isStarred) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      val _tmpGroupCode: String? = entity.groupCode
      if (_tmpGroupCode == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpGroupCode)
      }
      // The enum is stored as its name text, for example SyncStatus.FAILED is written as FAILED.
      // The read side turns this text back into the enum and throws on anything else, so this
      // column must only ever hold text produced by __SyncStatus_enumToString.
      statement.bindText(5, __SyncStatus_enumToString(entity.syncStatus))
      val _tmpLastSyncTime: Long? = entity.lastSyncTime
      if (_tmpLastSyncTime == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpLastSyncTime)
      }
      val _tmpServerUpdatedAt: Long? = entity.serverUpdatedAt
      if (_tmpServerUpdatedAt == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpServerUpdatedAt)
      }
      val _tmpServerCreatedAt: Long? = entity.serverCreatedAt
      if (_tmpServerCreatedAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpServerCreatedAt)
      }
      val _tmpSyncError: String? = entity.syncError
      if (_tmpSyncError == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSyncError)
      }
      val _tmp_1: Int = if (entity.isMarkedDeleted) 1 else 0
      statement.bindLong(10, _tmp_1.toLong())
      // fileCount is bound without a null branch, so every inserted folder carries a concrete
      // count, 0 included.
      statement.bindLong(11, entity.fileCount)
    }
  }

  /**
   * Recording rows use INSERT OR ABORT: a constraint conflict raises an error that propagates out
   * of insertRecording instead of being skipped, unlike the folder adapter above.
   */
  private val __insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity> = object :
      EntityInsertAdapter<RecordingEntity>() {
    // nullif turns a bound id of 0 into NULL, leaving the id for SQLite to assign, and
    // insertAndReturnId then reports the id that was chosen. Any other id is written as given: an
    // entity with id 42 is stored under 42, and aborts if a row with that id already exists.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `recordings` (`id`,`uid`,`folderName`,`fileName`,`filePath`,`originalName`,`title`,`text`,`language`,`isRenamed`,`createdAt`,`auto_smart_rename_done`,`summary`,`summary_mind_map`,`topic_directory_status`,`topic_directory_chapters`,`operation_id`,`sync_status`,`last_sync_time`,`server_updated_at`,`sync_error`,`transcribe_segments`,`duration_ms`,`skip_post_summary_auto_title`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Position 1 receives entity.id even when it is 0; the SQL's nullif, not this method, decides
    // whether that becomes NULL. Positions 2 to 24 follow the column list in the query text one
    // for one.
    protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.uid.toLong())
      statement.bindText(3, entity.folderName)
      statement.bindText(4, entity.fileName)
      statement.bindText(5, entity.filePath)
      val _tmpOriginalName: String? = entity.originalName
      if (_tmpOriginalName == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpOriginalName)
      }
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpTitle)
      }
      val _tmpText: String? = entity.text
      if (_tmpText == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpText)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLanguage)
      }
      // isRenamed, autoSmartRenameDone and skipPostSummaryAutoTitle are all stored as 1 or 0; the
      // readers treat any non-zero value as true.
      val _tmp: Int = if (entity.isRenamed) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      statement.bindLong(11, entity.createdAt)
      val _tmp_1: Int = if (entity.autoSmartRenameDone) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      val _tmpSummary: String? = entity.summary
      if (_tmpSummary == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpSummary)
      }
      val _tmpSummaryMindMap: String? = entity.summaryMindMap
      if (_tmpSummaryMindMap == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpSummaryMindMap)
      }
      val _tmpTopicDirectoryStatus: String? = entity.topicDirectoryStatus
      if (_tmpTopicDirectoryStatus == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpTopicDirectoryStatus)
      }
      val _tmpTopicDirectoryChapters: String? = entity.topicDirectoryChapters
      if (_tmpTopicDirectoryChapters == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpTopicDirectoryChapters)
      }
      val _tmpOperationId: String? = entity.operationId
      if (_tmpOperationId == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpOperationId)
      }
      // Same enum-name encoding as the folder table, so both tables can be queried with the same
      // status text.
      statement.bindText(18, __SyncStatus_enumToString(entity.syncStatus))
      val _tmpLastSyncTime: Long? = entity.lastSyncTime
      if (_tmpLastSyncTime == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpLastSyncTime)
      }
      val _tmpServerUpdatedAt: Long? = entity.serverUpdatedAt
      if (_tmpServerUpdatedAt == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpServerUpdatedAt)
      }
      val _tmpSyncError: String? = entity.syncError
      if (_tmpSyncError == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpSyncError)
      }
      val _tmpTranscribeSegments: List<Segment>? = entity.transcribeSegments
      // The segment list is turned into JSON text by the shared converter. When the converter
      // returns null the column is stored as NULL; otherwise its text is stored unchanged.
      val _tmp_2: String? = __recordingTypeConverters.transcribeSegmentsToJson(_tmpTranscribeSegments)
      if (_tmp_2 == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmp_2)
      }
      val _tmpDurationMs: Long? = entity.durationMs
      if (_tmpDurationMs == null) {
        statement.bindNull(23)
      } else {
        statement.bindLong(23, _tmpDurationMs)
      }
      val _tmp_3: Int = if (entity.skipPostSummaryAutoTitle) 1 else 0
      statement.bindLong(24, _tmp_3.toLong())
    }
  }

  /**
   * Rewrites every column of the row whose id matches the entity, so a nullable field left null on
   * the entity clears the stored value. Callers that only want to change one or two columns use
   * the targeted UPDATE methods further down. An entity whose id matches no row changes nothing
   * and raises no error.
   */
  private val __updateAdapterOfRecordingEntity: EntityDeleteOrUpdateAdapter<RecordingEntity> =
      object : EntityDeleteOrUpdateAdapter<RecordingEntity>() {
    // `id` appears both in SET and in WHERE; both get entity.id (positions 1 and 25), so the row
    // keeps its id and is found by it.
    protected override fun createQuery(): String = "UPDATE OR ABORT `recordings` SET `id` = ?,`uid` = ?,`folderName` = ?,`fileName` = ?,`filePath` = ?,`originalName` = ?,`title` = ?,`text` = ?,`language` = ?,`isRenamed` = ?,`createdAt` = ?,`auto_smart_rename_done` = ?,`summary` = ?,`summary_mind_map` = ?,`topic_directory_status` = ?,`topic_directory_chapters` = ?,`operation_id` = ?,`sync_status` = ?,`last_sync_time` = ?,`server_updated_at` = ?,`sync_error` = ?,`transcribe_segments` = ?,`duration_ms` = ?,`skip_post_summary_auto_title` = ? WHERE `id` = ?"

    // Positions 1 to 24 mirror the insert adapter's order exactly, and position 25 is added for
    // the WHERE clause; the two bind methods must stay in step whenever a column changes.
    protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.uid.toLong())
      statement.bindText(3, entity.folderName)
      statement.bindText(4, entity.fileName)
      statement.bindText(5, entity.filePath)
      val _tmpOriginalName: String? = entity.originalName
      if (_tmpOriginalName == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpOriginalName)
      }
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpTitle)
      }
      val _tmpText: String? = entity.text
      if (_tmpText == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpText)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLanguage)
      }
      val _tmp: Int = if (entity.isRenamed) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      statement.bindLong(11, entity.createdAt)
      val _tmp_1: Int = if (entity.autoSmartRenameDone) 1 else 0
      statement.bindLong(12, _tmp_1.toLong())
      val _tmpSummary: String? = entity.summary
      if (_tmpSummary == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpSummary)
      }
      val _tmpSummaryMindMap: String? = entity.summaryMindMap
      if (_tmpSummaryMindMap == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpSummaryMindMap)
      }
      val _tmpTopicDirectoryStatus: String? = entity.topicDirectoryStatus
      if (_tmpTopicDirectoryStatus == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpTopicDirectoryStatus)
      }
      val _tmpTopicDirectoryChapters: String? = entity.topicDirectoryChapters
      if (_tmpTopicDirectoryChapters == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpTopicDirectoryChapters)
      }
      val _tmpOperationId: String? = entity.operationId
      if (_tmpOperationId == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpOperationId)
      }
      statement.bindText(18, __SyncStatus_enumToString(entity.syncStatus))
      val _tmpLastSyncTime: Long? = entity.lastSyncTime
      if (_tmpLastSyncTime == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpLastSyncTime)
      }
      val _tmpServerUpdatedAt: Long? = entity.serverUpdatedAt
      if (_tmpServerUpdatedAt == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpServerUpdatedAt)
      }
      val _tmpSyncError: String? = entity.syncError
      if (_tmpSyncError == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpSyncError)
      }
      val _tmpTranscribeSegments: List<Segment>? = entity.transcribeSegments
      // The update writes the segments through the same converter as the insert, so a row looks
      // the same whether it was inserted or fully updated.
      val _tmp_2: String? = __recordingTypeConverters.transcribeSegmentsToJson(_tmpTranscribeSegments)
      if (_tmp_2 == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmp_2)
      }
      val _tmpDurationMs: Long? = entity.durationMs
      if (_tmpDurationMs == null) {
        statement.bindNull(23)
      } else {
        statement.bindLong(23, _tmpDurationMs)
      }
      val _tmp_3: Int = if (entity.skipPostSummaryAutoTitle) 1 else 0
      statement.bindLong(24, _tmp_3.toLong())
      // Position 25 feeds `WHERE id = ?`, selecting the row to overwrite.
      statement.bindLong(25, entity.id)
    }
  }

  /**
   * Declared after the adapters that use it, which causes no trouble: the adapters read it only
   * inside bind, which runs once a DAO method is called, after the constructor has finished.
   */
  private val __recordingTypeConverters: RecordingTypeConverters = RecordingTypeConverters()

  /**
   * The flags ask performSuspending for a writable connection inside a transaction. The result is
   * Unit, so a folder dropped by INSERT OR IGNORE is not reported to the caller.
   */
  public override suspend fun insertFolder(folder: FolderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFolderEntity.insert(_connection, folder)
  }

  /**
   * Returns the id of the inserted row. With an input id of 0 this is the id SQLite chose;
   * otherwise it equals the id that was passed in.
   */
  public override suspend fun insertRecording(entity: RecordingEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * The adapter works out how many rows were touched, but that number is discarded here. Calling
   * this with an id that is not stored completes silently.
   */
  public override suspend fun updateRecording(entity: RecordingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRecordingEntity.handle(_connection, entity)
  }

  /**
   * Read-only and without a transaction; a single statement needs no transaction for a consistent
   * read. Both name and uid must match, so the same folder name can exist once per uid.
   */
  public override suspend fun getFolder(name: String, uid: Int): FolderEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM folders WHERE name = ? AND uid = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid.toLong())
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws if `SELECT *` does not produce a column with that name, for example when the table
      // lacks a column the entity expects.
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "group_code")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfServerCreatedAt: Int = getColumnIndexOrThrow(_stmt, "server_created_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfIsMarkedDeleted: Int = getColumnIndexOrThrow(_stmt, "is_marked_deleted")
      val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "file_count")
      val _result: FolderEntity?
      if (_stmt.step()) {
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpUid: Int
        // Read as Long and narrowed to Int, matching the toLong widening done on write.
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpIsStarred: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsStarred).toInt()
        // Any non-zero value counts as true: a stored 1 reads true and a stored 0 reads false.
        _tmpIsStarred = _tmp != 0
        val _tmpGroupCode: String?
        if (_stmt.isNull(_columnIndexOfGroupCode)) {
          _tmpGroupCode = null
        } else {
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        }
        val _tmpSyncStatus: SyncStatus
        // A sync_status holding text other than the four enum names makes the converter throw
        // IllegalArgumentException, which ends the whole call rather than returning a partial
        // folder.
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpServerCreatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerCreatedAt)) {
          _tmpServerCreatedAt = null
        } else {
          _tmpServerCreatedAt = _stmt.getLong(_columnIndexOfServerCreatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpIsMarkedDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsMarkedDeleted).toInt()
        _tmpIsMarkedDeleted = _tmp_1 != 0
        val _tmpFileCount: Long
        _tmpFileCount = _stmt.getLong(_columnIndexOfFileCount)
        // All eleven columns are passed by name, so this constructor call and the column lookups
        // above must list the same fields.
        _result = FolderEntity(
          name = _tmpName,
          uid = _tmpUid,
          isStarred = _tmpIsStarred,
          groupCode = _tmpGroupCode,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          serverCreatedAt = _tmpServerCreatedAt,
          syncError = _tmpSyncError,
          isMarkedDeleted = _tmpIsMarkedDeleted,
          fileCount = _tmpFileCount,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Read-only but run inside a transaction, per the two flags. Folders of the given uid are
   * returned sorted by name in ascending order.
   */
  public override suspend fun getAllFolders(uid: Int): List<FolderEntity> = performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM folders WHERE uid = ? AND (is_marked_deleted = 0 OR is_marked_deleted IS NULL) ORDER BY name ASC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "group_code")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfServerCreatedAt: Int = getColumnIndexOrThrow(_stmt, "server_created_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfIsMarkedDeleted: Int = getColumnIndexOrThrow(_stmt, "is_marked_deleted")
      val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "file_count")
      // Starts empty and only grows, so a uid with no folders gets an empty list, never null.
      val _result: MutableList<FolderEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderEntity
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpIsStarred: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsStarred).toInt()
        _tmpIsStarred = _tmp != 0
        val _tmpGroupCode: String?
        if (_stmt.isNull(_columnIndexOfGroupCode)) {
          _tmpGroupCode = null
        } else {
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpServerCreatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerCreatedAt)) {
          _tmpServerCreatedAt = null
        } else {
          _tmpServerCreatedAt = _stmt.getLong(_columnIndexOfServerCreatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpIsMarkedDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsMarkedDeleted).toInt()
        // Mapped even though the WHERE clause only lets through rows with 0 or NULL, so every
        // folder returned here reads false.
        _tmpIsMarkedDeleted = _tmp_1 != 0
        val _tmpFileCount: Long
        _tmpFileCount = _stmt.getLong(_columnIndexOfFileCount)
        _item = FolderEntity(
          name = _tmpName,
          uid = _tmpUid,
          isStarred = _tmpIsStarred,
          groupCode = _tmpGroupCode,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          serverCreatedAt = _tmpServerCreatedAt,
          syncError = _tmpSyncError,
          isMarkedDeleted = _tmpIsMarkedDeleted,
          fileCount = _tmpFileCount,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Builds a folder together with the recordings that belong to it, using two queries. The
   * transaction flag keeps both queries on one connection and one snapshot, so a recording
   * inserted between them cannot end up half included.
   */
  public override suspend fun getFolderWithRecordings(name: String, uid: Int): FolderWithRecordings? = performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM folders WHERE name = ? AND uid = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid.toLong())
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "group_code")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfServerCreatedAt: Int = getColumnIndexOrThrow(_stmt, "server_created_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfIsMarkedDeleted: Int = getColumnIndexOrThrow(_stmt, "is_marked_deleted")
      val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "file_count")
      // Keyed by folder name; each list starts empty and is filled by the relationship helper
      // before the folder entity is built.
      val _collectionRecordings: ArrayMap<String, MutableList<RecordingEntity>> = ArrayMap()
      // First pass: collects the folder names found by the query. With LIMIT 1 there is at most
      // one key; the containsKey check keeps an existing list from being replaced if a name
      // repeats.
      while (_stmt.step()) {
        val _key: String
        _key = _stmt.getText(_columnIndexOfName)
        if (!_collectionRecordings.containsKey(_key)) {
          _collectionRecordings.put(_key, mutableListOf())
        }
      }
      // Rewinds the statement so the same query runs again with the same bound name and uid.
      // Without it the second step below would find nothing and the method would return null for a
      // folder that exists.
      _stmt.reset()
      // Runs the second query on the same connection and appends every matching recording into the
      // lists in the map.
      __fetchRelationshiprecordingsAscomExampleDymestyandroidDataRecordingsRecordingEntity(_connection, _collectionRecordings)
      val _result: FolderWithRecordings?
      if (_stmt.step()) {
        val _tmpFolder: FolderEntity
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpIsStarred: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsStarred).toInt()
        _tmpIsStarred = _tmp != 0
        val _tmpGroupCode: String?
        if (_stmt.isNull(_columnIndexOfGroupCode)) {
          _tmpGroupCode = null
        } else {
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpServerCreatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerCreatedAt)) {
          _tmpServerCreatedAt = null
        } else {
          _tmpServerCreatedAt = _stmt.getLong(_columnIndexOfServerCreatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpIsMarkedDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsMarkedDeleted).toInt()
        _tmpIsMarkedDeleted = _tmp_1 != 0
        val _tmpFileCount: Long
        _tmpFileCount = _stmt.getLong(_columnIndexOfFileCount)
        _tmpFolder = FolderEntity(
          name = _tmpName,
          uid = _tmpUid,
          isStarred = _tmpIsStarred,
          groupCode = _tmpGroupCode,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          serverCreatedAt = _tmpServerCreatedAt,
          syncError = _tmpSyncError,
          isMarkedDeleted = _tmpIsMarkedDeleted,
          fileCount = _tmpFileCount,
        )
        val _tmpRecordingsCollection: MutableList<RecordingEntity>
        val _key_1: String
        _key_1 = _stmt.getText(_columnIndexOfName)
        // getValue cannot fail here because this row's name was put into the map during the first
        // pass. A folder without recordings gets an empty list rather than null.
        _tmpRecordingsCollection = _collectionRecordings.getValue(_key_1)
        // Pairs the folder with its recordings list; when the query found no folder the method
        // returns null instead.
        _result = FolderWithRecordings(_tmpFolder, _tmpRecordingsCollection)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Looks up one recording by id, read-only and outside a transaction; a missing id returns null.
   */
  public override suspend fun getRecordingById(id: Long): RecordingEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // The twenty-four column indexes are resolved by name, so this method does not depend on the
      // order in which the table lists its columns.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      val _result: RecordingEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        // id, uid, createdAt and the three booleans are read without an isNull check, because the
        // entity types them as non-null.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        // folderName, fileName and filePath are read as non-null text; only the columns typed
        // String? on the entity go through an isNull check first.
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        // Same text-to-enum conversion as for folders; unknown text throws and aborts the lookup.
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        // Every column is passed by name, so the entity's constructor order does not need to match
        // the column order.
        _result = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * All recordings of one uid in one folder, newest first by createdAt. Folder names are compared
   * as exact text against the folderName column; no folders-table row is consulted.
   */
  public override suspend fun listByFolder(uid: Int, folder: String): List<RecordingEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE uid = ? AND folderName = ? ORDER BY createdAt DESC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      // An empty folder produces an empty list; the order of recordings that share a createdAt
      // value is not fixed by the query.
      val _result: MutableList<RecordingEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecordingEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        // Each row is decoded separately, so a row whose segment text the converter rejects
        // affects this whole call, not just that item.
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        _item = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Every recording of a uid across all folders, newest createdAt first; it differs from
   * listByFolder only in dropping the folder condition.
   */
  public override suspend fun listAll(uid: Int): List<RecordingEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE uid = ? ORDER BY createdAt DESC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      val _result: MutableList<RecordingEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecordingEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        _item = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Selects a single column, so it is read by position 0 instead of by name. A missing recording
   * and a recording whose operation_id is NULL both return null, and the caller cannot tell the
   * two apart.
   */
  public override suspend fun getOperationId(id: Long): String? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT operation_id FROM recordings WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _result: String?
      if (_stmt.step()) {
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * COUNT(*) with no GROUP BY always produces exactly one row, so the 0 fallback below is reached
   * only if no row comes back at all. The count is read as Long and narrowed to Int.
   */
  public override suspend fun countInFolder(uid: Int, folder: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM recordings WHERE uid = ? AND folderName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * One row per folderName that has at least one recording of this uid, so folders with no
   * recordings do not appear. Names are taken from the recordings table only, so a name with no
   * folders row still appears.
   */
  public override suspend fun countsByFolder(uid: Int): List<FolderCountRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        SELECT folderName AS name, COUNT(*) AS cnt
        FROM recordings
        WHERE uid = ?
        GROUP BY folderName
    """
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      val _result: MutableList<FolderCountRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderCountRow
        val _tmpName: String
        // Read by position: 0 is the name alias and 1 the count, matching the SELECT order.
        _tmpName = _stmt.getText(0)
        val _tmpCount: Int
        _tmpCount = _stmt.getLong(1).toInt()
        _item = FolderCountRow(_tmpName, _tmpCount)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Newest createdAt per folder name for one uid. Since each group holds at least one row, MAX is
   * never NULL here and getLong needs no isNull check.
   */
  public override suspend fun latestCreatedAtByFolderRows(uid: Int): List<FolderLatestCreatedRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        SELECT folderName AS name, MAX(createdAt) AS latestMs
        FROM recordings
        WHERE uid = ?
        GROUP BY folderName
        """
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      val _result: MutableList<FolderLatestCreatedRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderLatestCreatedRow
        val _tmpName: String
        _tmpName = _stmt.getText(0)
        val _tmpLatestMs: Long
        _tmpLatestMs = _stmt.getLong(1)
        _item = FolderLatestCreatedRow(_tmpName, _tmpLatestMs)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Server creation times per live folder of a uid. The `IS NOT NULL` filter is what lets
   * getLong(1) run without a null check, and flagged folders are excluded the same way as in
   * getAllFolders.
   */
  public override suspend fun serverCreatedAtByFolderRows(uid: Int): List<FolderServerCreatedRow> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        SELECT name AS name, server_created_at AS createdMs
        FROM folders
        WHERE uid = ?
          AND server_created_at IS NOT NULL
          AND (is_marked_deleted = 0 OR is_marked_deleted IS NULL)
        """
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      val _result: MutableList<FolderServerCreatedRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderServerCreatedRow
        val _tmpName: String
        _tmpName = _stmt.getText(0)
        val _tmpCreatedMs: Long
        _tmpCreatedMs = _stmt.getLong(1)
        _item = FolderServerCreatedRow(_tmpName, _tmpCreatedMs)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Not a suspend function: it returns a cold Flow right away, and the query runs only when the
   * Flow is collected, then again whenever Room reports a change.
   */
  public override fun countsByFolderFlow(uid: Int): Flow<List<FolderCountRow>> {
    val _sql: String = """
    SELECT folderName AS name, COUNT(*) AS cnt
    FROM recordings
    WHERE uid = ?
    GROUP BY folderName
"""
    // Only the recordings table is watched, so writes that touch only folders do not cause a new
    // emission. The false flag means each run happens without a transaction.
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid.toLong())
        val _result: MutableList<FolderCountRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FolderCountRow
          val _tmpName: String
          _tmpName = _stmt.getText(0)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(1).toInt()
          _item = FolderCountRow(_tmpName, _tmpCount)
          _result.add(_item)
        }
        // Each run builds a fresh list, so collectors get a new snapshot on every change instead
        // of a list modified in place.
        _result
      }
    }
  }

  /**
   * Finds a recording of a uid by its operation id. LIMIT 1 has no ORDER BY, so if several rows
   * share the id, which one comes back is not defined by the query.
   */
  public override suspend fun findByOperationId(uid: Int, opId: String): RecordingEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE uid = ? AND operation_id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, opId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      val _result: RecordingEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        _result = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Finds a recording by exact filePath within a uid; like findByOperationId, it picks an
   * arbitrary row when the path occurs more than once.
   */
  public override suspend fun findByFilePath(uid: Int, filePath: String): RecordingEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE uid = ? AND filePath = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, filePath)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      val _result: RecordingEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        _result = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Filters on status text only, across every uid and including folders flagged as deleted, so
   * callers see all folders in that state regardless of owner.
   */
  public override suspend fun getFoldersBySyncStatus(status: SyncStatus): List<FolderEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM folders WHERE sync_status = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The enum is turned into the same text used on write, so the equality test compares like
      // with like.
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "group_code")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfServerCreatedAt: Int = getColumnIndexOrThrow(_stmt, "server_created_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfIsMarkedDeleted: Int = getColumnIndexOrThrow(_stmt, "is_marked_deleted")
      val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "file_count")
      val _result: MutableList<FolderEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: FolderEntity
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpIsStarred: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsStarred).toInt()
        _tmpIsStarred = _tmp != 0
        val _tmpGroupCode: String?
        if (_stmt.isNull(_columnIndexOfGroupCode)) {
          _tmpGroupCode = null
        } else {
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpServerCreatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerCreatedAt)) {
          _tmpServerCreatedAt = null
        } else {
          _tmpServerCreatedAt = _stmt.getLong(_columnIndexOfServerCreatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpIsMarkedDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsMarkedDeleted).toInt()
        _tmpIsMarkedDeleted = _tmp_1 != 0
        val _tmpFileCount: Long
        _tmpFileCount = _stmt.getLong(_columnIndexOfFileCount)
        _item = FolderEntity(
          name = _tmpName,
          uid = _tmpUid,
          isStarred = _tmpIsStarred,
          groupCode = _tmpGroupCode,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          serverCreatedAt = _tmpServerCreatedAt,
          syncError = _tmpSyncError,
          isMarkedDeleted = _tmpIsMarkedDeleted,
          fileCount = _tmpFileCount,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns every recording in the given state across all uids, in no particular order since there
   * is no ORDER BY.
   */
  public override suspend fun getRecordingsBySyncStatus(status: SyncStatus): List<RecordingEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM recordings WHERE sync_status = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfFolderName: Int = getColumnIndexOrThrow(_stmt, "folderName")
      val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
      val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
      val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
      val _columnIndexOfIsRenamed: Int = getColumnIndexOrThrow(_stmt, "isRenamed")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAutoSmartRenameDone: Int = getColumnIndexOrThrow(_stmt, "auto_smart_rename_done")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfSummaryMindMap: Int = getColumnIndexOrThrow(_stmt, "summary_mind_map")
      val _columnIndexOfTopicDirectoryStatus: Int = getColumnIndexOrThrow(_stmt, "topic_directory_status")
      val _columnIndexOfTopicDirectoryChapters: Int = getColumnIndexOrThrow(_stmt, "topic_directory_chapters")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfTranscribeSegments: Int = getColumnIndexOrThrow(_stmt, "transcribe_segments")
      val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = getColumnIndexOrThrow(_stmt, "skip_post_summary_auto_title")
      val _result: MutableList<RecordingEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecordingEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpFolderName: String
        _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
        val _tmpFileName: String
        _tmpFileName = _stmt.getText(_columnIndexOfFileName)
        val _tmpFilePath: String
        _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
        val _tmpOriginalName: String?
        if (_stmt.isNull(_columnIndexOfOriginalName)) {
          _tmpOriginalName = null
        } else {
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
        }
        val _tmpTitle: String?
        if (_stmt.isNull(_columnIndexOfTitle)) {
          _tmpTitle = null
        } else {
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        }
        val _tmpText: String?
        if (_stmt.isNull(_columnIndexOfText)) {
          _tmpText = null
        } else {
          _tmpText = _stmt.getText(_columnIndexOfText)
        }
        val _tmpLanguage: String?
        if (_stmt.isNull(_columnIndexOfLanguage)) {
          _tmpLanguage = null
        } else {
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
        }
        val _tmpIsRenamed: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
        _tmpIsRenamed = _tmp != 0
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpAutoSmartRenameDone: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
        _tmpAutoSmartRenameDone = _tmp_1 != 0
        val _tmpSummary: String?
        if (_stmt.isNull(_columnIndexOfSummary)) {
          _tmpSummary = null
        } else {
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        }
        val _tmpSummaryMindMap: String?
        if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
          _tmpSummaryMindMap = null
        } else {
          _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
        }
        val _tmpTopicDirectoryStatus: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
          _tmpTopicDirectoryStatus = null
        } else {
          _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
        }
        val _tmpTopicDirectoryChapters: String?
        if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
          _tmpTopicDirectoryChapters = null
        } else {
          _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
        }
        val _tmpOperationId: String?
        if (_stmt.isNull(_columnIndexOfOperationId)) {
          _tmpOperationId = null
        } else {
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpTranscribeSegments: List<Segment>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfTranscribeSegments)
        }
        _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_2)
        val _tmpDurationMs: Long?
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
        }
        val _tmpSkipPostSummaryAutoTitle: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
        _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
        _item = RecordingEntity(
          id = _tmpId,
          uid = _tmpUid,
          folderName = _tmpFolderName,
          fileName = _tmpFileName,
          filePath = _tmpFilePath,
          originalName = _tmpOriginalName,
          title = _tmpTitle,
          text = _tmpText,
          language = _tmpLanguage,
          isRenamed = _tmpIsRenamed,
          createdAt = _tmpCreatedAt,
          autoSmartRenameDone = _tmpAutoSmartRenameDone,
          summary = _tmpSummary,
          summaryMindMap = _tmpSummaryMindMap,
          topicDirectoryStatus = _tmpTopicDirectoryStatus,
          topicDirectoryChapters = _tmpTopicDirectoryChapters,
          operationId = _tmpOperationId,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          syncError = _tmpSyncError,
          transcribeSegments = _tmpTranscribeSegments,
          durationMs = _tmpDurationMs,
          skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
        )
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Looks a folder up by group_code within a uid. A NULL group_code never equals the bound text,
   * so folders without a code are never found here.
   */
  public override suspend fun getFolderByGroupCode(groupCode: String, uid: Int): FolderEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM folders WHERE group_code = ? AND uid = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupCode)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid.toLong())
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
      val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
      val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "group_code")
      val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "sync_status")
      val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "last_sync_time")
      val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
      val _columnIndexOfServerCreatedAt: Int = getColumnIndexOrThrow(_stmt, "server_created_at")
      val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "sync_error")
      val _columnIndexOfIsMarkedDeleted: Int = getColumnIndexOrThrow(_stmt, "is_marked_deleted")
      val _columnIndexOfFileCount: Int = getColumnIndexOrThrow(_stmt, "file_count")
      val _result: FolderEntity?
      if (_stmt.step()) {
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpUid: Int
        _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
        val _tmpIsStarred: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsStarred).toInt()
        _tmpIsStarred = _tmp != 0
        val _tmpGroupCode: String?
        if (_stmt.isNull(_columnIndexOfGroupCode)) {
          _tmpGroupCode = null
        } else {
          _tmpGroupCode = _stmt.getText(_columnIndexOfGroupCode)
        }
        val _tmpSyncStatus: SyncStatus
        _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
        val _tmpLastSyncTime: Long?
        if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
          _tmpLastSyncTime = null
        } else {
          _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
        }
        val _tmpServerUpdatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
          _tmpServerUpdatedAt = null
        } else {
          _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
        }
        val _tmpServerCreatedAt: Long?
        if (_stmt.isNull(_columnIndexOfServerCreatedAt)) {
          _tmpServerCreatedAt = null
        } else {
          _tmpServerCreatedAt = _stmt.getLong(_columnIndexOfServerCreatedAt)
        }
        val _tmpSyncError: String?
        if (_stmt.isNull(_columnIndexOfSyncError)) {
          _tmpSyncError = null
        } else {
          _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
        }
        val _tmpIsMarkedDeleted: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsMarkedDeleted).toInt()
        _tmpIsMarkedDeleted = _tmp_1 != 0
        val _tmpFileCount: Long
        _tmpFileCount = _stmt.getLong(_columnIndexOfFileCount)
        _result = FolderEntity(
          name = _tmpName,
          uid = _tmpUid,
          isStarred = _tmpIsStarred,
          groupCode = _tmpGroupCode,
          syncStatus = _tmpSyncStatus,
          lastSyncTime = _tmpLastSyncTime,
          serverUpdatedAt = _tmpServerUpdatedAt,
          serverCreatedAt = _tmpServerCreatedAt,
          syncError = _tmpSyncError,
          isMarkedDeleted = _tmpIsMarkedDeleted,
          fileCount = _tmpFileCount,
        )
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Renames a folder row and sets its sync status in one statement, returning the number of rows
   * changed: 1 for a match, 0 when no folder of that uid is called oldName. Recordings whose
   * folderName is oldName are not touched by this statement; moveFolder changes those.
   */
  public override suspend fun updateFolderName(
    oldName: String,
    newName: String,
    uid: Int,
    status: SyncStatus,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET name = ?, sync_status = ? WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newName)
      _argIndex = 2
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 3
      _stmt.bindText(_argIndex, oldName)
      _argIndex = 4
      _stmt.bindLong(_argIndex, uid.toLong())
      // step() runs the UPDATE; the result comes from getTotalChangedRows, which reports how many
      // rows the last statement on this connection changed.
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Soft delete: the row stays, with the flag set to 1 and the status replaced. It then drops out
   * of getAllFolders and serverCreatedAtByFolderRows, but getFolder, getFolderByGroupCode and
   * getFoldersBySyncStatus still return it.
   */
  public override suspend fun markFolderAsDeleted(
    name: String,
    uid: Int,
    status: SyncStatus,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET is_marked_deleted = 1, sync_status = ? WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 2
      _stmt.bindText(_argIndex, name)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Hard delete of the folder row only; recordings filed under that name stay in place.
   * deleteAllInFolder removes those. Returns 0 or the number of rows removed.
   */
  public override suspend fun deleteFolder(name: String, uid: Int): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM folders WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Overwrites the transcript text of one recording. The result is Unit, so an id with no matching
   * row passes unnoticed; the targeted updates below all share this behaviour.
   */
  public override suspend fun updateText(id: Long, text: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET text = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, text)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun updateTitle(id: Long, title: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET title = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Changes the file name, the path and the renamed flag together; the flag is stored as 1 or 0
   * like every boolean in this class.
   */
  public override suspend fun updateFileMeta(
    id: Long,
    fileName: String,
    filePath: String,
    isRenamed: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET fileName = ?, filePath = ?, isRenamed = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fileName)
      _argIndex = 2
      _stmt.bindText(_argIndex, filePath)
      _argIndex = 3
      val _tmp: Int = if (isRenamed) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Keyed on uid plus operation_id rather than id, so every row sharing that operation id within
   * the uid is updated, not only one.
   */
  public override suspend fun updateFileMetaByOperationId(
    uid: Int,
    operationId: String,
    fileName: String,
    filePath: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET fileName = ?, filePath = ? WHERE uid = ? AND operation_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fileName)
      _argIndex = 2
      _stmt.bindText(_argIndex, filePath)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 4
      _stmt.bindText(_argIndex, operationId)
      _stmt.step()
    }
  }

  /**
   * Fills in a name and path only for rows still lacking a path. For example, a row with fileName
   * a.m4a and an empty filePath is updated when matchName is a.m4a; the same row with a path
   * already set is left alone. Matching also accepts originalName, so a row that has already been
   * renamed is still found by its first name.
   */
  public override suspend fun updateFileMetaByFileNameIfEmpty(
    uid: Int,
    setFileName: String,
    filePath: String,
    matchName: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET fileName = ?, filePath = ? WHERE uid = ? AND (fileName = ? OR originalName = ?) AND (filePath = '' OR filePath IS NULL)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, setFileName)
      _argIndex = 2
      _stmt.bindText(_argIndex, filePath)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 4
      // matchName is bound twice, at positions 4 and 5, because the SQL compares it against
      // fileName and against originalName.
      _stmt.bindText(_argIndex, matchName)
      _argIndex = 5
      _stmt.bindText(_argIndex, matchName)
      _stmt.step()
    }
  }

  /**
   * Takes non-null text, so this method cannot clear a summary; updateSummaryMindMap below accepts
   * null for that purpose.
   */
  public override suspend fun updateSummary(id: Long, summary: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET summary = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, summary)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * A null json is stored as NULL, which clears the stored mind map.
   */
  public override suspend fun updateSummaryMindMap(id: Long, json: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET summary_mind_map = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (json == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, json)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Status and chapters are written together, and either one may be null to clear that column, so
   * the pair is always updated in one step.
   */
  public override suspend fun updateTopicDirectory(
    id: Long,
    status: String?,
    chaptersJson: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET topic_directory_status = ?, topic_directory_chapters = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (status == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, status)
      }
      _argIndex = 2
      if (chaptersJson == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, chaptersJson)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun updateLanguage(id: Long, language: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET language = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, language)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Stores the duration as given; a zero or negative value is written just the same, since there
   * is no range check here.
   */
  public override suspend fun updateDurationMs(id: Long, durationMs: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET duration_ms = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, durationMs)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets the flag to 1 and nothing else; no method shown here sets it back to 0 apart from a full
   * updateRecording.
   */
  public override suspend fun markAutoSmartRenameDone(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET auto_smart_rename_done = 1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun updateOperationId(id: Long, operationId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET operation_id = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Encodes segments with the same converter as the adapters, so a row read back after this update
   * decodes the same way as one written by insertRecording.
   */
  public override suspend fun updateTranscribeSegments(id: Long, segments: List<Segment>?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET transcribe_segments = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: String? = __recordingTypeConverters.transcribeSegmentsToJson(segments)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Returns how many rows were removed, 0 when no recording has that id.
   */
  public override suspend fun deleteById(id: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recordings WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun deleteLegacyBridgeMergePlaceholders(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recordings WHERE filePath LIKE 'pending://bridge_merge/%'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Moves one recording to another folder name and returns the number of rows changed, 0 for an
   * unknown id. No folders row is created or checked.
   */
  public override suspend fun updateFolder(id: Long, folder: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET folderName = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, folder)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Moves several recordings in one UPDATE and returns the number of rows changed. Ids not present
   * in the table are ignored, and a repeated id is still counted only once because a row changes
   * once.
   */
  public override suspend fun updateFolderByIds(ids: List<Long>, folder: String): Int {
    // The SQL is built before the database block because it depends only on how many ids there
    // are: three ids produce `WHERE id IN (?,?,?)`.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE recordings SET folderName = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id, separated by commas. The statement's bind count (the
    // folder plus every id) has to stay within SQLite's limit on host parameters.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The folder takes position 1, so the ids start at position 2; with ids [5, 9] the binds
        // are folder at 1, 5 at 2 and 9 at 3.
        _stmt.bindText(_argIndex, folder)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      }
    }
  }

  /**
   * Re-files every recording of a uid from sourceFolder to targetFolder and returns the count. The
   * folders table is not changed, so renaming a folder fully takes both this and updateFolderName.
   */
  public override suspend fun moveFolder(
    uid: Int,
    sourceFolder: String,
    targetFolder: String,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET folderName = ? WHERE uid = ? AND folderName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, targetFolder)
      _argIndex = 2
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, sourceFolder)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Deletes all recordings of a uid in one folder and returns how many went; the folder row itself
   * is untouched.
   */
  public override suspend fun deleteAllInFolder(uid: Int, folder: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recordings WHERE uid = ? AND folderName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, uid.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Renames a recording and moves it to another folder in one statement, so no read can see one
   * change without the other.
   */
  public override suspend fun updateNameAndFolder(
    id: Long,
    fileName: String,
    folder: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET fileName = ?, folderName = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fileName)
      _argIndex = 2
      _stmt.bindText(_argIndex, folder)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Overwrites group_code and last_sync_time even when they are null, so passing null clears them.
   * This is unlike updateFolderServerMeta, which keeps the old creation time when given null.
   */
  public override suspend fun updateFolderSyncStatus(
    name: String,
    uid: Int,
    groupCode: String?,
    status: SyncStatus,
    syncTime: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET group_code = ?, sync_status = ?, last_sync_time = ? WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (groupCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, groupCode)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 3
      if (syncTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, syncTime)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, name)
      _argIndex = 5
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
    }
  }

  /**
   * Sets the stored file count to the given value; it is not recomputed from the recordings table.
   */
  public override suspend fun updateFolderFileCount(
    name: String,
    uid: Int,
    fileCount: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET file_count = ? WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, fileCount)
      _argIndex = 2
      _stmt.bindText(_argIndex, name)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
    }
  }

  /**
   * COALESCE keeps the old server_created_at when null is passed: with a stored 1000, passing null
   * leaves 1000 and passing 2000 stores 2000. file_count is overwritten in every case.
   */
  public override suspend fun updateFolderServerMeta(
    name: String,
    uid: Int,
    fileCount: Long,
    serverCreatedAt: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET file_count = ?, server_created_at = COALESCE(?, server_created_at) WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, fileCount)
      _argIndex = 2
      if (serverCreatedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, serverCreatedAt)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, name)
      _argIndex = 4
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
    }
  }

  /**
   * Writes status and error text together; a null error clears any earlier message.
   */
  public override suspend fun updateFolderSyncError(
    name: String,
    uid: Int,
    status: SyncStatus,
    error: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE folders SET sync_status = ?, sync_error = ? WHERE name = ? AND uid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 2
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, name)
      _argIndex = 4
      _stmt.bindLong(_argIndex, uid.toLong())
      _stmt.step()
    }
  }

  /**
   * Sets status and sync time together; a null syncTime clears the stored time instead of keeping
   * it.
   */
  public override suspend fun updateRecordingSyncStatus(
    id: Long,
    status: SyncStatus,
    syncTime: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET sync_status = ?, last_sync_time = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 2
      if (syncTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, syncTime)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Same shape as updateFolderSyncError, applied to one recording chosen by id.
   */
  public override suspend fun updateRecordingSyncError(
    id: Long,
    status: SyncStatus,
    error: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET sync_status = ?, sync_error = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __SyncStatus_enumToString(status))
      _argIndex = 2
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Fills each list in the map with the recordings whose folderName equals that list's key. It
   * runs on the caller's connection, so it shares the caller's transaction, and it only appends to
   * lists that already exist in the map.
   */
  private fun __fetchRelationshiprecordingsAscomExampleDymestyandroidDataRecordingsRecordingEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<RecordingEntity>>) {
    val _keySet: Set<String> = _map.keys
    // With no keys there is nothing to match, and an `IN ()` query is never issued.
    if (_keySet.isEmpty()) return
    // More than 999 keys would need more than 999 bound parameters, so recursiveFetchArrayMap
    // splits the map into chunks of at most 999 and calls this helper again for each chunk,
    // filling the same lists.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshiprecordingsAscomExampleDymestyandroidDataRecordingsRecordingEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Lists the columns explicitly instead of using `SELECT *`, so the fixed indexes below always
    // line up with this order; changing the list means renumbering those indexes.
    _stringBuilder.append("SELECT `id`,`fileName`,`title`,`createdAt`,`filePath`,`isRenamed`,`language`,`text`,`uid`,`folderName`,`operation_id`,`sync_status`,`last_sync_time`,`server_updated_at`,`sync_error`,`summary`,`summary_mind_map`,`topic_directory_status`,`topic_directory_chapters`,`originalName`,`transcribe_segments`,`duration_ms`,`auto_smart_rename_done`,`skip_post_summary_auto_title` FROM `recordings` WHERE `folderName` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Each key becomes one placeholder value, in the map's key order, starting at position 1.
    for (_id: String in _keySet) {
      _stmt.bindText(_argIndex, _id)
      _argIndex++
    }
    try {
      // Resolved by name, with -1 meaning the column is absent. In that case the method returns
      // and the lists stay empty, and the finally block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "folderName")
      if (_itemKeyIndex == -1) {
        return
      }
      // Indexes 0 to 23 are fixed to the SELECT order above rather than looked up, which is
      // correct only while that column list stays unchanged.
      val _columnIndexOfPrimaryKey: Int = 0
      val _columnIndexOfFileName: Int = 1
      val _columnIndexOfTitle: Int = 2
      val _columnIndexOfCreatedAt: Int = 3
      val _columnIndexOfFilePath: Int = 4
      val _columnIndexOfIsRenamed: Int = 5
      val _columnIndexOfLanguage: Int = 6
      val _columnIndexOfText: Int = 7
      val _columnIndexOfUid: Int = 8
      val _columnIndexOfFolderName: Int = 9
      val _columnIndexOfOperationId: Int = 10
      val _columnIndexOfSyncStatus: Int = 11
      val _columnIndexOfLastSyncTime: Int = 12
      val _columnIndexOfServerUpdatedAt: Int = 13
      val _columnIndexOfSyncError: Int = 14
      val _columnIndexOfSummary: Int = 15
      val _columnIndexOfSummaryMindMap: Int = 16
      val _columnIndexOfTopicDirectoryStatus: Int = 17
      val _columnIndexOfTopicDirectoryChapters: Int = 18
      val _columnIndexOfOriginalName: Int = 19
      val _columnIndexOfTranscribeSegments: Int = 20
      val _columnIndexOfDurationMs: Int = 21
      val _columnIndexOfAutoSmartRenameDone: Int = 22
      val _columnIndexOfSkipPostSummaryAutoTitle: Int = 23
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A row whose folderName has no list in the map is skipped. Given the IN filter every row
        // should find one, but the null check keeps a mismatch from throwing.
        val _tmpRelation: MutableList<RecordingEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: RecordingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfPrimaryKey)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpIsRenamed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRenamed).toInt()
          _tmpIsRenamed = _tmp != 0
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpUid: Int
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          val _tmpFolderName: String
          _tmpFolderName = _stmt.getText(_columnIndexOfFolderName)
          val _tmpOperationId: String?
          if (_stmt.isNull(_columnIndexOfOperationId)) {
            _tmpOperationId = null
          } else {
            _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          }
          val _tmpSyncStatus: SyncStatus
          _tmpSyncStatus = __SyncStatus_stringToEnum(_stmt.getText(_columnIndexOfSyncStatus))
          val _tmpLastSyncTime: Long?
          if (_stmt.isNull(_columnIndexOfLastSyncTime)) {
            _tmpLastSyncTime = null
          } else {
            _tmpLastSyncTime = _stmt.getLong(_columnIndexOfLastSyncTime)
          }
          val _tmpServerUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAt)) {
            _tmpServerUpdatedAt = null
          } else {
            _tmpServerUpdatedAt = _stmt.getLong(_columnIndexOfServerUpdatedAt)
          }
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpSummaryMindMap: String?
          if (_stmt.isNull(_columnIndexOfSummaryMindMap)) {
            _tmpSummaryMindMap = null
          } else {
            _tmpSummaryMindMap = _stmt.getText(_columnIndexOfSummaryMindMap)
          }
          val _tmpTopicDirectoryStatus: String?
          if (_stmt.isNull(_columnIndexOfTopicDirectoryStatus)) {
            _tmpTopicDirectoryStatus = null
          } else {
            _tmpTopicDirectoryStatus = _stmt.getText(_columnIndexOfTopicDirectoryStatus)
          }
          val _tmpTopicDirectoryChapters: String?
          if (_stmt.isNull(_columnIndexOfTopicDirectoryChapters)) {
            _tmpTopicDirectoryChapters = null
          } else {
            _tmpTopicDirectoryChapters = _stmt.getText(_columnIndexOfTopicDirectoryChapters)
          }
          val _tmpOriginalName: String?
          if (_stmt.isNull(_columnIndexOfOriginalName)) {
            _tmpOriginalName = null
          } else {
            _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          }
          val _tmpTranscribeSegments: List<Segment>?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfTranscribeSegments)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfTranscribeSegments)
          }
          // Segments are decoded here with the same converter as in the single-table reads, so
          // recordings reached through a folder look the same as ones loaded directly.
          _tmpTranscribeSegments = __recordingTypeConverters.jsonToTranscribeSegments(_tmp_1)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpAutoSmartRenameDone: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoSmartRenameDone).toInt()
          _tmpAutoSmartRenameDone = _tmp_2 != 0
          val _tmpSkipPostSummaryAutoTitle: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSkipPostSummaryAutoTitle).toInt()
          _tmpSkipPostSummaryAutoTitle = _tmp_3 != 0
          _item_1 = RecordingEntity(
            id = _tmpId,
            uid = _tmpUid,
            folderName = _tmpFolderName,
            fileName = _tmpFileName,
            filePath = _tmpFilePath,
            originalName = _tmpOriginalName,
            title = _tmpTitle,
            text = _tmpText,
            language = _tmpLanguage,
            isRenamed = _tmpIsRenamed,
            createdAt = _tmpCreatedAt,
            autoSmartRenameDone = _tmpAutoSmartRenameDone,
            summary = _tmpSummary,
            summaryMindMap = _tmpSummaryMindMap,
            topicDirectoryStatus = _tmpTopicDirectoryStatus,
            topicDirectoryChapters = _tmpTopicDirectoryChapters,
            operationId = _tmpOperationId,
            syncStatus = _tmpSyncStatus,
            lastSyncTime = _tmpLastSyncTime,
            serverUpdatedAt = _tmpServerUpdatedAt,
            syncError = _tmpSyncError,
            transcribeSegments = _tmpTranscribeSegments,
            durationMs = _tmpDurationMs,
            skipPostSummaryAutoTitle = _tmpSkipPostSummaryAutoTitle,
          )
          // Appends into the caller's list, which is the same object that getFolderWithRecordings
          // later places into FolderWithRecordings.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // The statement is opened by hand rather than with `use`, so this finally block is what
      // closes it on every exit path, the early return included.
      _stmt.close()
    }
  }

  /**
   * The `when` covers every SyncStatus constant and has no else branch, so adding a constant makes
   * this stop compiling until a text for it is given.
   */
  private fun __SyncStatus_enumToString(_value: SyncStatus): String = when (_value) {
    SyncStatus.PENDING -> "PENDING"
    SyncStatus.SYNCING -> "SYNCING"
    SyncStatus.SYNCED -> "SYNCED"
    SyncStatus.FAILED -> "FAILED"
  }

  /**
   * Matching is exact and case-sensitive: PENDING converts but pending throws
   * IllegalArgumentException, as does any text not produced by the function above.
   */
  private fun __SyncStatus_stringToEnum(_value: String): SyncStatus = when (_value) {
    "PENDING" -> SyncStatus.PENDING
    "SYNCING" -> SyncStatus.SYNCING
    "SYNCED" -> SyncStatus.SYNCED
    "FAILED" -> SyncStatus.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports no converters that have to be supplied from outside; RecordingTypeConverters is
   * created directly by the field above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
