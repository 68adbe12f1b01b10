package com.example.dymestyandroid.data.aihistory

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AiHistoryDatabase_Impl : AiHistoryDatabase() {
  private val _aiHistoryDao: Lazy<AiHistoryDao> = lazy {
    AiHistoryDao_Impl(this as RoomDatabase)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "8c022c3a35b802c9c66d00ca1b1aa077", "1f93ad59194822d47f75bab7a38a012f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_conversation_history` (`userId` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `chatType` TEXT, `audioRecordId` INTEGER, `title` TEXT, `summary` TEXT, `status` TEXT, `startedAt` TEXT, `lastMessageAt` TEXT, `endedAt` TEXT, `durationSeconds` INTEGER, `messageCount` INTEGER, `sourceMetadataJson` TEXT, `selectedResourcesJson` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `sourceType`, `conversationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_conversation_history_userId_lastMessageAt` ON `ai_conversation_history` (`userId`, `lastMessageAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_conversation_history_message` (`userId` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `messageKey` TEXT NOT NULL, `serverMessageId` INTEGER, `role` TEXT, `content` TEXT, `status` TEXT, `turnId` TEXT, `timeOffsetSeconds` INTEGER, `sortOrder` INTEGER, `createTime` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`, `sourceType`, `conversationId`, `messageKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_conversation_history_message_userId_sourceType_conversationId_sortOrder` ON `ai_conversation_history_message` (`userId`, `sourceType`, `conversationId`, `sortOrder`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8c022c3a35b802c9c66d00ca1b1aa077')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `ai_conversation_history`")
        connection.execSQL("DROP TABLE IF EXISTS `ai_conversation_history_message`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAiConversationHistory: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsAiConversationHistory.put("userId", TableInfo.Column("userId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("sourceType", TableInfo.Column("sourceType", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("conversationId", TableInfo.Column("conversationId",
            "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("chatType", TableInfo.Column("chatType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("audioRecordId", TableInfo.Column("audioRecordId",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("summary", TableInfo.Column("summary", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("status", TableInfo.Column("status", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("startedAt", TableInfo.Column("startedAt", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("lastMessageAt", TableInfo.Column("lastMessageAt", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("endedAt", TableInfo.Column("endedAt", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("durationSeconds", TableInfo.Column("durationSeconds",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("messageCount", TableInfo.Column("messageCount",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("sourceMetadataJson", TableInfo.Column("sourceMetadataJson",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("selectedResourcesJson",
            TableInfo.Column("selectedResourcesJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistory.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAiConversationHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAiConversationHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAiConversationHistory.add(TableInfo.Index("index_ai_conversation_history_userId_lastMessageAt",
            false, listOf("userId", "lastMessageAt"), listOf("ASC", "ASC")))
        val _infoAiConversationHistory: TableInfo = TableInfo("ai_conversation_history",
            _columnsAiConversationHistory, _foreignKeysAiConversationHistory,
            _indicesAiConversationHistory)
        val _existingAiConversationHistory: TableInfo = read(connection, "ai_conversation_history")
        if (!_infoAiConversationHistory.equals(_existingAiConversationHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ai_conversation_history(com.example.dymestyandroid.data.aihistory.AiHistoryConversationEntity).
              | Expected:
              |""".trimMargin() + _infoAiConversationHistory + """
              |
              | Found:
              |""".trimMargin() + _existingAiConversationHistory)
        }
        val _columnsAiConversationHistoryMessage: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsAiConversationHistoryMessage.put("userId", TableInfo.Column("userId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("sourceType", TableInfo.Column("sourceType", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("conversationId", TableInfo.Column("conversationId",
            "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("messageKey", TableInfo.Column("messageKey",
            "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("serverMessageId",
            TableInfo.Column("serverMessageId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("role", TableInfo.Column("role", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("content", TableInfo.Column("content", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("status", TableInfo.Column("status", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("turnId", TableInfo.Column("turnId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("timeOffsetSeconds",
            TableInfo.Column("timeOffsetSeconds", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("sortOrder", TableInfo.Column("sortOrder",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("createTime", TableInfo.Column("createTime",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiConversationHistoryMessage.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAiConversationHistoryMessage: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        val _indicesAiConversationHistoryMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAiConversationHistoryMessage.add(TableInfo.Index("index_ai_conversation_history_message_userId_sourceType_conversationId_sortOrder",
            false, listOf("userId", "sourceType", "conversationId", "sortOrder"), listOf("ASC", "ASC",
            "ASC", "ASC")))
        val _infoAiConversationHistoryMessage: TableInfo = TableInfo("ai_conversation_history_message",
            _columnsAiConversationHistoryMessage, _foreignKeysAiConversationHistoryMessage,
            _indicesAiConversationHistoryMessage)
        val _existingAiConversationHistoryMessage: TableInfo = read(connection,
            "ai_conversation_history_message")
        if (!_infoAiConversationHistoryMessage.equals(_existingAiConversationHistoryMessage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ai_conversation_history_message(com.example.dymestyandroid.data.aihistory.AiHistoryMessageEntity).
              | Expected:
              |""".trimMargin() + _infoAiConversationHistoryMessage + """
              |
              | Found:
              |""".trimMargin() + _existingAiConversationHistoryMessage)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ai_conversation_history",
        "ai_conversation_history_message")
  }

  public override fun clearAllTables() {
    super.performClear(false, "ai_conversation_history", "ai_conversation_history_message")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AiHistoryDao::class,
        AiHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun aiHistoryDao(): AiHistoryDao = _aiHistoryDao.value
}
