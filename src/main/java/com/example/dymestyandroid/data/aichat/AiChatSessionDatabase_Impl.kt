/*
 * Implements the abstract chat-session database over two tables, one for sessions and one for
 * messages. Room uses the open delegate to build the schema on a fresh database. On later opens it
 * uses the same delegate to check the schema it finds against the expected one. The DAOs are built
 * lazily from this instance, and the invalidation tracker watches both tables so that observers
 * see changes. The CREATE statements and the validation tables describe the same schema, so a
 * change to one must be matched in the other.
 */
package com.example.dymestyandroid.data.aichat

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

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AiChatSessionDatabase_Impl : AiChatSessionDatabase() {
  /**
   * Built on first call to aiChatSessionDao() and then reused, so every caller shares one DAO
   * bound to this database.
   */
  private val _aiChatSessionDao: Lazy<AiChatSessionDao> = lazy {
    AiChatSessionDao_Impl(this)
  }

  /**
   * Built lazily from this database, in the same way as the session DAO.
   */
  private val _aiChatMessageDao: Lazy<AiChatMessageDao> = lazy {
    AiChatMessageDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2. The first hash must equal the value that createAllTables writes into
    // room_master_table, because that stored value is what later opens compare against.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "06fcfb2387de891ae0fe7935bfdd7a39", "aa656c29abdea6e4e767069c46377218") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The only key is scope_session_id, which AiChatSessionStore builds as scope key plus
        // session id. This lets one session id be cached under several scopes without the rows
        // colliding.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_chat_sessions` (`scope_session_id` TEXT NOT NULL, `scope_key` TEXT NOT NULL, `session_id` TEXT NOT NULL, `title` TEXT NOT NULL, `chat_type` TEXT NOT NULL, `audio_record_id` INTEGER NOT NULL, `last_message_at` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`scope_session_id`))")
        // The composite key (session_id, stable_key) makes stable_key unique only within a
        // session. message_id and content_language_code are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_chat_messages` (`session_id` TEXT NOT NULL, `stable_key` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `message_id` INTEGER, `content_language_code` TEXT, `suggestions_json` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`session_id`, `stable_key`))")
        // The validation below expects this exact index name, column and ascending order, so
        // renaming the index here without changing it there fails the schema check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_chat_messages_session_id` ON `ai_chat_messages` (`session_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 with INSERT OR REPLACE keeps a single identity row, overwritten rather than
        // duplicated when tables are recreated.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '06fcfb2387de891ae0fe7935bfdd7a39')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ai_chat_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `ai_chat_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so that observers of either table are notified
        // of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration steps touch the tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo and reads the actual one from the
      // connection. It returns a failure with both descriptions at the first table that differs.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAiChatSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key, and 0 means not part of
        // it. Here scope_session_id is 1 and every other column is 0.
        _columnsAiChatSessions.put("scope_session_id", TableInfo.Column("scope_session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("scope_key", TableInfo.Column("scope_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("chat_type", TableInfo.Column("chat_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("audio_record_id", TableInfo.Column("audio_record_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("last_message_at", TableInfo.Column("last_message_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatSessions.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAiChatSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAiChatSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAiChatSessions: TableInfo = TableInfo("ai_chat_sessions", _columnsAiChatSessions, _foreignKeysAiChatSessions, _indicesAiChatSessions)
        val _existingAiChatSessions: TableInfo = read(connection, "ai_chat_sessions")
        // Returning here means ai_chat_messages is not checked when the sessions table already
        // mismatches.
        if (!_infoAiChatSessions.equals(_existingAiChatSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ai_chat_sessions(com.example.dymestyandroid.data.aichat.AiChatSessionEntity).
              | Expected:
              |""".trimMargin() + _infoAiChatSessions + """
              |
              | Found:
              |""".trimMargin() + _existingAiChatSessions)
        }
        val _columnsAiChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAiChatMessages.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 and 2 mirror PRIMARY KEY(`session_id`, `stable_key`); swapping the key order
        // in the CREATE statement would need these swapped too.
        _columnsAiChatMessages.put("stable_key", TableInfo.Column("stable_key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here and for content_language_code, matching the two columns declared
        // without NOT NULL.
        _columnsAiChatMessages.put("message_id", TableInfo.Column("message_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatMessages.put("content_language_code", TableInfo.Column("content_language_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatMessages.put("suggestions_json", TableInfo.Column("suggestions_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiChatMessages.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAiChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAiChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAiChatMessages.add(TableInfo.Index("index_ai_chat_messages_session_id", false, listOf("session_id"), listOf("ASC")))
        val _infoAiChatMessages: TableInfo = TableInfo("ai_chat_messages", _columnsAiChatMessages, _foreignKeysAiChatMessages, _indicesAiChatMessages)
        val _existingAiChatMessages: TableInfo = read(connection, "ai_chat_messages")
        if (!_infoAiChatMessages.equals(_existingAiChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ai_chat_messages(com.example.dymestyandroid.data.aichat.AiChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoAiChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingAiChatMessages)
        }
        // Reached only when both tables match in columns, foreign keys and indices.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because this schema declares no shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(
      this,
      _shadowTablesMap,
      _viewTables,
      "ai_chat_sessions",
      "ai_chat_messages",
    )
  }

  public override fun clearAllTables() {
    // Deletes the rows of both tables and keeps their schema.
    super.performClear(false, "ai_chat_sessions", "ai_chat_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Keyed by DAO interface; each value is the converter list that DAO's implementation reports
    // it needs.
    _typeConvertersMap.put(AiChatSessionDao::class, AiChatSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AiChatMessageDao::class, AiChatMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns no migrations, so any upgrade path must come from elsewhere.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the single lazily built instance.
   */
  public override fun aiChatSessionDao(): AiChatSessionDao = _aiChatSessionDao.value

  public override fun aiChatMessageDao(): AiChatMessageDao = _aiChatMessageDao.value
}
