/*
 * Implements AppDatabase as three SQLite tables: folders, recordings and sync_queue. The open
 * delegate creates, drops and checks those tables, and it stamps schema version 19 with an
 * identity hash. Each time the database opens, foreign keys are turned on and change tracking
 * starts, so observers hear about writes to the three tables. The DAO getters hand out one lazily
 * built instance each, and those instances share this database. Schema validation rebuilds the
 * expected shape of each table, compares it with what the connection reports, and stops at the
 * first table that differs.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "CONFLICTING_OVERLOADS", "DUPLICATE_CLASS_MEMBERS", "DUPLICATE_MEMBER_NAME", "DUPLICATE_PLATFORM_CLASS_MEMBERS", "DUPLICATE_PLATFORM_COMPATIBILITY_MEMBERS", "FUNCTION_CONTAINS_ANNOTATION_WITHOUT_USE_SITE_TARGET", "LEAKED_IN_PLACE_LAMBDA", "NON_MEMBER_FUNCTION_NO_BODY", "NON_PUBLIC_CALL_FROM_PUBLIC_INLINE", "OVERLOAD_RESOLUTION_AMBIGUITY", "REDECLARATION", "RETURN_TYPE_MISMATCH_ON_INHERITANCE", "RUNTIME_ANNOTATION_NOT_SUPPORTED", "UNRESOLVED_REFERENCE", "WRONG_ANNOTATION_TARGET", "WRONG_ANNOTATION_TARGET_WITH_USE_SITE_TARGET_ERROR", "WRONG_ANNOTATION_TARGET_WITH_USE_SITE_TARGET_INFO", "WRONG_ANNOTATION_TARGET_WITH_USE_SITE_TARGET_WARNING"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first recordingDao() call and reused after that. Kotlin's default lazy mode is
   * synchronized, so concurrent first calls still get a single instance.
   */
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as the recording DAO, here for syncQueueDao().
   */
  private val _syncQueueDao: Lazy<SyncQueueDao> = lazy {
    SyncQueueDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string is the same value that createAllTables inserts into room_master_table.
    // A freshly created file therefore records the identity this delegate reports for version 19.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(19, "e1adc7f33fad63df4a6d31c4e212af03", "fa23d1784581495a4c7e5be921818b49") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (name, uid) lets the same folder name exist once per uid. Flags and
        // timestamps are stored as INTEGER, and only the nullable columns may be missing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`name` TEXT NOT NULL, `uid` INTEGER NOT NULL, `isStarred` INTEGER NOT NULL, `group_code` TEXT, `sync_status` TEXT NOT NULL, `last_sync_time` INTEGER, `server_updated_at` INTEGER, `server_created_at` INTEGER, `sync_error` TEXT, `is_marked_deleted` INTEGER NOT NULL, `file_count` INTEGER NOT NULL, PRIMARY KEY(`name`, `uid`))")
        // Each recording must point at an existing folders row with the same (folderName, uid). ON
        // UPDATE CASCADE rewrites folderName in child rows when a folder's key changes. ON DELETE
        // NO ACTION rejects deleting a folder that still has recordings. Both rules act only once
        // foreign keys are enabled in onOpen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `folderName` TEXT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `originalName` TEXT, `title` TEXT, `text` TEXT, `language` TEXT, `isRenamed` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `auto_smart_rename_done` INTEGER NOT NULL, `summary` TEXT, `summary_mind_map` TEXT, `topic_directory_status` TEXT, `topic_directory_chapters` TEXT, `operation_id` TEXT, `sync_status` TEXT NOT NULL, `last_sync_time` INTEGER, `server_updated_at` INTEGER, `sync_error` TEXT, `transcribe_segments` TEXT, `duration_ms` INTEGER, `skip_post_summary_auto_title` INTEGER NOT NULL, FOREIGN KEY(`folderName`, `uid`) REFERENCES `folders`(`name`, `uid`) ON UPDATE CASCADE ON DELETE NO ACTION )")
        // This index covers the child side of the foreign key. Lookups of a folder's recordings
        // and the cascade on folder key updates can use it instead of scanning the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_folderName_uid` ON `recordings` (`folderName`, `uid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recordings_fileName` ON `recordings` (`fileName`)")
        // sync_queue has no foreign key, and entity_id is a plain integer. Queued rows therefore
        // stay when the entity they name is deleted, and entity_type decides which table the id
        // refers to.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `operation_type` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` INTEGER NOT NULL, `payload` TEXT NOT NULL, `retry_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `last_retry_time` INTEGER, `error_message` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_entity_type_entity_id` ON `sync_queue` (`entity_type`, `entity_id`)")
        // This table holds a single row with the fixed id 42. INSERT OR REPLACE overwrites that
        // row instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1adc7f33fad63df4a6d31c4e212af03')")
      }

      // Only the three data tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_queue`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // SQLite keeps foreign key enforcement off per connection by default, so it is switched on
      // at every open. Without it, the cascade and the delete check on recordings would be
      // ignored. The invalidation tracker is then set up on this connection so that table-change
      // notifications can be delivered.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step is applied to the connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, the method builds the expected TableInfo and reads the live one with
      // read(connection, name), then compares the two. A mismatch returns false at once, with a
      // message showing both the expected and the found shape. Tables after the failing one are
      // not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFolders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are name, SQL type, NOT NULL, position in the primary key (0 means
        // not part of it) and default value. Here name is position 1 and uid is position 2,
        // matching PRIMARY KEY(`name`, `uid`).
        _columnsFolders.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("uid", TableInfo.Column("uid", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("isStarred", TableInfo.Column("isStarred", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("group_code", TableInfo.Column("group_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("last_sync_time", TableInfo.Column("last_sync_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("server_updated_at", TableInfo.Column("server_updated_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("server_created_at", TableInfo.Column("server_created_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("sync_error", TableInfo.Column("sync_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("is_marked_deleted", TableInfo.Column("is_marked_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("file_count", TableInfo.Column("file_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // folders declares no foreign keys or indices, so the expected sets are empty, matching
        // the CREATE TABLE above.
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "folders")
        // If folders differs, the method returns here, so recordings and sync_queue are never
        // checked on that open.
        if (!_infoFolders.equals(_existingFolders)) {
          return ValidationResult(false, "folders(com.example.dymestyandroid.data.recordings.FolderEntity).\n Expected:\n${_infoFolders}\n Found:\n${_existingFolders}")
        }
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // id is the only primary key column (position 1), matching the AUTOINCREMENT key in the
        // CREATE statement.
        _columnsRecordings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("uid", TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("folderName", TableInfo.Column("folderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("originalName", TableInfo.Column("originalName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("language", TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("isRenamed", TableInfo.Column("isRenamed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("auto_smart_rename_done", TableInfo.Column("auto_smart_rename_done", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("summary_mind_map", TableInfo.Column("summary_mind_map", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("topic_directory_status", TableInfo.Column("topic_directory_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("topic_directory_chapters", TableInfo.Column("topic_directory_chapters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("operation_id", TableInfo.Column("operation_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("last_sync_time", TableInfo.Column("last_sync_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("server_updated_at", TableInfo.Column("server_updated_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sync_error", TableInfo.Column("sync_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("transcribe_segments", TableInfo.Column("transcribe_segments", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("duration_ms", TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This column is NOT NULL, while duration_ms just above is nullable. The notNull flag has
        // to match the CREATE statement exactly, or validation fails.
        _columnsRecordings.put("skip_post_summary_auto_title", TableInfo.Column("skip_post_summary_auto_title", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, child columns
        // and parent columns. So "NO ACTION" and "CASCADE" mirror the DDL, and folderName pairs
        // with name while uid pairs with uid.
        _foreignKeysRecordings.add(TableInfo.ForeignKey("folders", "NO ACTION", "CASCADE", listOf("folderName", "uid"), listOf("name", "uid")))
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index is non-unique and both columns are ascending, which matches the CREATE INDEX
        // statements that give no sort order.
        _indicesRecordings.add(TableInfo.Index("index_recordings_folderName_uid", false, listOf("folderName", "uid"), listOf("ASC", "ASC")))
        _indicesRecordings.add(TableInfo.Index("index_recordings_fileName", false, listOf("fileName"), listOf("ASC")))
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return ValidationResult(false, "recordings(com.example.dymestyandroid.data.recordings.RecordingEntity).\n Expected:\n${_infoRecordings}\n Found:\n${_existingRecordings}")
        }
        // sync_queue is checked last. Its only extra structure is the (entity_type, entity_id)
        // index; it has no foreign keys.
        val _columnsSyncQueue: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("operation_type", TableInfo.Column("operation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("entity_id", TableInfo.Column("entity_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("retry_count", TableInfo.Column("retry_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("last_retry_time", TableInfo.Column("last_retry_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("error_message", TableInfo.Column("error_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_entity_type_entity_id", false, listOf("entity_type", "entity_id"), listOf("ASC", "ASC")))
        val _infoSyncQueue: TableInfo = TableInfo("sync_queue", _columnsSyncQueue, _foreignKeysSyncQueue, _indicesSyncQueue)
        val _existingSyncQueue: TableInfo = read(connection, "sync_queue")
        if (!_infoSyncQueue.equals(_existingSyncQueue)) {
          return ValidationResult(false, "sync_queue(com.example.dymestyandroid.data.recordings.SyncOperation).\n Expected:\n${_infoSyncQueue}\n Found:\n${_existingSyncQueue}")
        }
        // Reached only when all three tables match their expected shape.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Change tracking covers exactly the three data tables. The maps for shadow tables and views
   * stay empty because the schema has neither.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "folders", "recordings", "sync_queue")
  }

  public override fun clearAllTables() {
    // The true flag marks the schema as having foreign keys. recordings is listed before folders,
    // so child rows are cleared before the folders they reference.
    super.performClear(true, "recordings", "folders", "sync_queue")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. The
   * database can then check that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncQueueDao::class, SyncQueueDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so an empty set is returned.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations are defined; the empty list means no version step is handled here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created RecordingDao_Impl on every call.
   */
  public override fun recordingDao(): RecordingDao = _recordingDao.value

  /**
   * Returns the same lazily created SyncQueueDao_Impl on every call.
   */
  public override fun syncQueueDao(): SyncQueueDao = _syncQueueDao.value
}
