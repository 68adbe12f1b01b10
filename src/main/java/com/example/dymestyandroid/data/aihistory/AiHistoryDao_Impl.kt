/*
 * Implements AiHistoryDao against the raw SQLite statement API in the same form as the other Room
 * DAO implementations: each query prepares its SQL, binds arguments by 1-based position, steps and
 * closes the statement inside a performSuspending block on the given RoomDatabase. The two
 * @Transaction methods run the interface's default bodies inside a transaction.
 */
package com.example.dymestyandroid.data.aihistory

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AiHistoryDao_Impl(
  __db: RoomDatabase,
) : AiHistoryDao {
  /**
   * The database every method here runs on; each call borrows a connection from it only for the
   * length of its performSuspending block.
   */
  private val __db: RoomDatabase

  /**
   * Upsert adapter for ai_conversation_history rows, built once in init and used by
   * upsertConversations.
   */
  private val __insertAdapterOfAiHistoryConversationEntity: EntityInsertAdapter<AiHistoryConversationEntity>

  /**
   * Upsert adapter for ai_conversation_history_message rows, built once in init and used by
   * upsertMessages.
   */
  private val __insertAdapterOfAiHistoryMessageEntity: EntityInsertAdapter<AiHistoryMessageEntity>
  init {
    this.__db = __db

    // Sixteen placeholders, one per listed column. Under INSERT OR REPLACE a row that clashes with
    // a stored row on a primary-key or unique constraint removes that row and takes its place, so
    // re-caching a conversation overwrites it instead of failing.
    this.__insertAdapterOfAiHistoryConversationEntity = object : EntityInsertAdapter<AiHistoryConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ai_conversation_history` (`userId`,`sourceType`,`conversationId`,`chatType`,`audioRecordId`,`title`,`summary`,`status`,`startedAt`,`lastMessageAt`,`endedAt`,`durationSeconds`,`messageCount`,`sourceMetadataJson`,`selectedResourcesJson`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions follow the column list in createQuery one to one. userId, sourceType,
      // conversationId and cachedAt are always bound to a value; every other field becomes SQL
      // NULL when the entity holds null.
      protected override fun bind(statement: SQLiteStatement, entity: AiHistoryConversationEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.sourceType)
        statement.bindText(3, entity.conversationId)
        val _tmpChatType: String? = entity.chatType
        if (_tmpChatType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpChatType)
        }
        val _tmpAudioRecordId: Long? = entity.audioRecordId
        if (_tmpAudioRecordId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpAudioRecordId)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTitle)
        }
        val _tmpSummary: String? = entity.summary
        if (_tmpSummary == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSummary)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStatus)
        }
        val _tmpStartedAt: String? = entity.startedAt
        if (_tmpStartedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpStartedAt)
        }
        val _tmpLastMessageAt: String? = entity.lastMessageAt
        if (_tmpLastMessageAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMessageAt)
        }
        val _tmpEndedAt: String? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpEndedAt)
        }
        // durationSeconds and messageCount are Int in the entity but go through bindLong, the
        // statement's only integer binder, and are read back with toInt.
        val _tmpDurationSeconds: Int? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDurationSeconds.toLong())
        }
        val _tmpMessageCount: Int? = entity.messageCount
        if (_tmpMessageCount == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpMessageCount.toLong())
        }
        val _tmpSourceMetadataJson: String? = entity.sourceMetadataJson
        if (_tmpSourceMetadataJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSourceMetadataJson)
        }
        val _tmpSelectedResourcesJson: String? = entity.selectedResourcesJson
        if (_tmpSelectedResourcesJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSelectedResourcesJson)
        }
        // cachedAt is always bound; listConversations uses it to order conversations whose
        // lastMessageAt is equal or missing.
        statement.bindLong(16, entity.cachedAt)
      }
    }
    // Thirteen placeholders in column order. The same INSERT OR REPLACE rule applies, so a message
    // whose key already exists is overwritten rather than duplicated.
    this.__insertAdapterOfAiHistoryMessageEntity = object : EntityInsertAdapter<AiHistoryMessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `ai_conversation_history_message` (`userId`,`sourceType`,`conversationId`,`messageKey`,`serverMessageId`,`role`,`content`,`status`,`turnId`,`timeOffsetSeconds`,`sortOrder`,`createTime`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // userId, sourceType, conversationId, messageKey and cachedAt are always bound; the other
      // eight fields bind SQL NULL when null.
      protected override fun bind(statement: SQLiteStatement, entity: AiHistoryMessageEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.sourceType)
        statement.bindText(3, entity.conversationId)
        statement.bindText(4, entity.messageKey)
        val _tmpServerMessageId: Long? = entity.serverMessageId
        if (_tmpServerMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpServerMessageId)
        }
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRole)
        }
        val _tmpContent: String? = entity.content
        if (_tmpContent == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpContent)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStatus)
        }
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTurnId)
        }
        val _tmpTimeOffsetSeconds: Int? = entity.timeOffsetSeconds
        if (_tmpTimeOffsetSeconds == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpTimeOffsetSeconds.toLong())
        }
        // sortOrder may be stored as NULL. SQLite ranks NULL below every number, so such messages
        // come first in listMessages and listMessagesPage (ascending) and last in listMessagesTail
        // (descending).
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSortOrder.toLong())
        }
        val _tmpCreateTime: String? = entity.createTime
        if (_tmpCreateTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCreateTime)
        }
        statement.bindLong(13, entity.cachedAt)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the whole list is stored
   * together or not at all if one row throws; an empty list writes nothing.
   */
  public override suspend fun upsertConversations(items: List<AiHistoryConversationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAiHistoryConversationEntity.insert(_connection, items)
  }

  /**
   * Same write path as upsertConversations, for message rows: one transaction for the whole list.
   */
  public override suspend fun upsertMessages(items: List<AiHistoryMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAiHistoryMessageEntity.insert(_connection, items)
  }

  /**
   * Runs AiHistoryDao's own default body for this method inside one transaction, so the statements
   * it issues commit together or are rolled back together.
   */
  public override suspend fun deleteConversationCascade(userId: String, sourceType: String, conversationId: String): Unit = performInTransactionSuspending(__db) {
    super@AiHistoryDao_Impl.deleteConversationCascade(userId, sourceType, conversationId)
  }

  /**
   * Runs AiHistoryDao's default body for this method in one transaction, so other readers never
   * see a state between its steps.
   */
  public override suspend fun replaceMessagesForConversation(
    userId: String,
    sourceType: String,
    conversationId: String,
    messages: List<AiHistoryMessageEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@AiHistoryDao_Impl.replaceMessagesForConversation(userId, sourceType, conversationId, messages)
  }

  /**
   * Lists one user's conversations with the newest lastMessageAt first. COALESCE turns a NULL
   * lastMessageAt into an empty string, which is lower than any non-empty text, so those
   * conversations fall to the end; ties, including all of those, are broken by the newest
   * cachedAt. Values are compared as text, character by character. Paging example: limit 20 with
   * offset 40 returns rows 41 to 60 of that order.
   */
  public override suspend fun listConversations(userId: String, limit: Int, offset: Int): List<AiHistoryConversationEntity> {
    val _sql: String = "SELECT * FROM ai_conversation_history WHERE userId = ? ORDER BY COALESCE(lastMessageAt, '') DESC, cachedAt DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments bind by 1-based position in the order the placeholders appear: userId, then
        // LIMIT, then OFFSET.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        // Column positions are looked up by name once before the loop; a missing column throws
        // before any row is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chatType")
        val _columnIndexOfAudioRecordId: Int = getColumnIndexOrThrow(_stmt, "audioRecordId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
        val _columnIndexOfSourceMetadataJson: Int = getColumnIndexOrThrow(_stmt, "sourceMetadataJson")
        val _columnIndexOfSelectedResourcesJson: Int = getColumnIndexOrThrow(_stmt, "selectedResourcesJson")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Filled one entity per step; stays empty when the user has no cached conversations or the
        // offset is past the end.
        val _result: MutableList<AiHistoryConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiHistoryConversationEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpChatType: String?
          if (_stmt.isNull(_columnIndexOfChatType)) {
            _tmpChatType = null
          } else {
            _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          }
          val _tmpAudioRecordId: Long?
          if (_stmt.isNull(_columnIndexOfAudioRecordId)) {
            _tmpAudioRecordId = null
          } else {
            _tmpAudioRecordId = _stmt.getLong(_columnIndexOfAudioRecordId)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStartedAt: String?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          }
          val _tmpLastMessageAt: String?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
          }
          val _tmpEndedAt: String?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getText(_columnIndexOfEndedAt)
          }
          val _tmpDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            // Read as 64-bit and cut down to Int, the reverse of the widening done in bind.
            _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          }
          val _tmpMessageCount: Int?
          if (_stmt.isNull(_columnIndexOfMessageCount)) {
            _tmpMessageCount = null
          } else {
            _tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
          }
          val _tmpSourceMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfSourceMetadataJson)) {
            _tmpSourceMetadataJson = null
          } else {
            _tmpSourceMetadataJson = _stmt.getText(_columnIndexOfSourceMetadataJson)
          }
          val _tmpSelectedResourcesJson: String?
          if (_stmt.isNull(_columnIndexOfSelectedResourcesJson)) {
            _tmpSelectedResourcesJson = null
          } else {
            _tmpSelectedResourcesJson = _stmt.getText(_columnIndexOfSelectedResourcesJson)
          }
          val _tmpCachedAt: Long
          // cachedAt is always bound on insert, so it is read without a NULL check.
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AiHistoryConversationEntity(_tmpUserId,_tmpSourceType,_tmpConversationId,_tmpChatType,_tmpAudioRecordId,_tmpTitle,_tmpSummary,_tmpStatus,_tmpStartedAt,_tmpLastMessageAt,_tmpEndedAt,_tmpDurationSeconds,_tmpMessageCount,_tmpSourceMetadataJson,_tmpSelectedResourcesJson,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every cached message of one conversation in ascending sortOrder, with equal sortOrder
   * values ordered by the oldest cachedAt first. The three keys must all match, so the same
   * conversationId under another sourceType is not returned.
   */
  public override suspend fun listMessages(userId: String, sourceType: String, conversationId: String): List<AiHistoryMessageEntity> {
    val _sql: String = "SELECT * FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ? ORDER BY sortOrder ASC, cachedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        // Column positions are resolved by name, so the code does not depend on the column order
        // of the table.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfMessageKey: Int = getColumnIndexOrThrow(_stmt, "messageKey")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfTimeOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "timeOffsetSeconds")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Stays empty when the conversation has no cached messages.
        val _result: MutableList<AiHistoryMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiHistoryMessageEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpMessageKey: String
          _tmpMessageKey = _stmt.getText(_columnIndexOfMessageKey)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpTimeOffsetSeconds: Int?
          if (_stmt.isNull(_columnIndexOfTimeOffsetSeconds)) {
            _tmpTimeOffsetSeconds = null
          } else {
            // Int fields are stored as 64-bit integers and cut down to Int when read.
            _tmpTimeOffsetSeconds = _stmt.getLong(_columnIndexOfTimeOffsetSeconds).toInt()
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreateTime: String?
          if (_stmt.isNull(_columnIndexOfCreateTime)) {
            _tmpCreateTime = null
          } else {
            _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AiHistoryMessageEntity(_tmpUserId,_tmpSourceType,_tmpConversationId,_tmpMessageKey,_tmpServerMessageId,_tmpRole,_tmpContent,_tmpStatus,_tmpTurnId,_tmpTimeOffsetSeconds,_tmpSortOrder,_tmpCreateTime,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit messages with the highest sortOrder, newest first. Example: sortOrder 1
   * to 10 with limit 3 gives 10, 9, 8, so a caller that shows them oldest first has to reverse the
   * list. There is no cachedAt tiebreak, so rows with equal sortOrder come back in no set order.
   */
  public override suspend fun listMessagesTail(userId: String, sourceType: String, conversationId: String, limit: Int): List<AiHistoryMessageEntity> {
    val _sql: String = "SELECT * FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ? ORDER BY sortOrder DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 4
        // LIMIT is bound last, at position 4, after the three key values.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfMessageKey: Int = getColumnIndexOrThrow(_stmt, "messageKey")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfTimeOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "timeOffsetSeconds")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Holds the rows in descending sortOrder, the order the query returns them.
        val _result: MutableList<AiHistoryMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiHistoryMessageEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpMessageKey: String
          _tmpMessageKey = _stmt.getText(_columnIndexOfMessageKey)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpTimeOffsetSeconds: Int?
          if (_stmt.isNull(_columnIndexOfTimeOffsetSeconds)) {
            _tmpTimeOffsetSeconds = null
          } else {
            _tmpTimeOffsetSeconds = _stmt.getLong(_columnIndexOfTimeOffsetSeconds).toInt()
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreateTime: String?
          if (_stmt.isNull(_columnIndexOfCreateTime)) {
            _tmpCreateTime = null
          } else {
            _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AiHistoryMessageEntity(_tmpUserId,_tmpSourceType,_tmpConversationId,_tmpMessageKey,_tmpServerMessageId,_tmpRole,_tmpContent,_tmpStatus,_tmpTurnId,_tmpTimeOffsetSeconds,_tmpSortOrder,_tmpCreateTime,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One page of a conversation in ascending sortOrder. Example: limit 50 with offset 100 gives the
   * 101st to 150th message. With no tiebreak beyond sortOrder, rows with equal sortOrder can move
   * between neighbouring pages.
   */
  public override suspend fun listMessagesPage(userId: String, sourceType: String, conversationId: String, limit: Int, offset: Int): List<AiHistoryMessageEntity> {
    val _sql: String = "SELECT * FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ? ORDER BY sortOrder ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 5
        // OFFSET is the fifth placeholder, after LIMIT.
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfMessageKey: Int = getColumnIndexOrThrow(_stmt, "messageKey")
        val _columnIndexOfServerMessageId: Int = getColumnIndexOrThrow(_stmt, "serverMessageId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfTimeOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "timeOffsetSeconds")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Empty when offset is at or past the number of messages.
        val _result: MutableList<AiHistoryMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiHistoryMessageEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpMessageKey: String
          _tmpMessageKey = _stmt.getText(_columnIndexOfMessageKey)
          val _tmpServerMessageId: Long?
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null
          } else {
            _tmpServerMessageId = _stmt.getLong(_columnIndexOfServerMessageId)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpContent: String?
          if (_stmt.isNull(_columnIndexOfContent)) {
            _tmpContent = null
          } else {
            _tmpContent = _stmt.getText(_columnIndexOfContent)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpTimeOffsetSeconds: Int?
          if (_stmt.isNull(_columnIndexOfTimeOffsetSeconds)) {
            _tmpTimeOffsetSeconds = null
          } else {
            _tmpTimeOffsetSeconds = _stmt.getLong(_columnIndexOfTimeOffsetSeconds).toInt()
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreateTime: String?
          if (_stmt.isNull(_columnIndexOfCreateTime)) {
            _tmpCreateTime = null
          } else {
            _tmpCreateTime = _stmt.getText(_columnIndexOfCreateTime)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AiHistoryMessageEntity(_tmpUserId,_tmpSourceType,_tmpConversationId,_tmpMessageKey,_tmpServerMessageId,_tmpRole,_tmpContent,_tmpStatus,_tmpTurnId,_tmpTimeOffsetSeconds,_tmpSortOrder,_tmpCreateTime,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every message of one conversation and leaves its ai_conversation_history row in place.
   * It runs the same statement as deleteMessages.
   */
  public override suspend fun clearMessagesForConversation(userId: String, sourceType: String, conversationId: String) {
    val _sql: String = "DELETE FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        // One step runs the delete; matching no rows is not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the cached messages of one conversation with the same three-key filter as the list
   * queries.
   */
  public override suspend fun countMessages(userId: String, sourceType: String, conversationId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch is a fallback that a normal
        // query does not reach.
        if (_stmt.step()) {
          val _tmp: Int
          // The single unnamed result column is read by position 0, as a 64-bit value cut down to
          // Int.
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

  /**
   * Looks up one conversation by its three keys. LIMIT 1 stops after the first match, and the
   * result is null when nothing matches.
   */
  public override suspend fun getConversation(userId: String, sourceType: String, conversationId: String): AiHistoryConversationEntity? {
    val _sql: String = "SELECT * FROM ai_conversation_history WHERE userId = ? AND sourceType = ? AND conversationId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        // Indexes are resolved before step even though at most one row is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chatType")
        val _columnIndexOfAudioRecordId: Int = getColumnIndexOrThrow(_stmt, "audioRecordId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
        val _columnIndexOfSourceMetadataJson: Int = getColumnIndexOrThrow(_stmt, "sourceMetadataJson")
        val _columnIndexOfSelectedResourcesJson: Int = getColumnIndexOrThrow(_stmt, "selectedResourcesJson")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: AiHistoryConversationEntity?
        if (_stmt.step()) {
          val _item: AiHistoryConversationEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpChatType: String?
          if (_stmt.isNull(_columnIndexOfChatType)) {
            _tmpChatType = null
          } else {
            _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          }
          val _tmpAudioRecordId: Long?
          if (_stmt.isNull(_columnIndexOfAudioRecordId)) {
            _tmpAudioRecordId = null
          } else {
            _tmpAudioRecordId = _stmt.getLong(_columnIndexOfAudioRecordId)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStartedAt: String?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          }
          val _tmpLastMessageAt: String?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getText(_columnIndexOfLastMessageAt)
          }
          val _tmpEndedAt: String?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getText(_columnIndexOfEndedAt)
          }
          val _tmpDurationSeconds: Int?
          if (_stmt.isNull(_columnIndexOfDurationSeconds)) {
            _tmpDurationSeconds = null
          } else {
            _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          }
          val _tmpMessageCount: Int?
          if (_stmt.isNull(_columnIndexOfMessageCount)) {
            _tmpMessageCount = null
          } else {
            _tmpMessageCount = _stmt.getLong(_columnIndexOfMessageCount).toInt()
          }
          val _tmpSourceMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfSourceMetadataJson)) {
            _tmpSourceMetadataJson = null
          } else {
            _tmpSourceMetadataJson = _stmt.getText(_columnIndexOfSourceMetadataJson)
          }
          val _tmpSelectedResourcesJson: String?
          if (_stmt.isNull(_columnIndexOfSelectedResourcesJson)) {
            _tmpSelectedResourcesJson = null
          } else {
            _tmpSelectedResourcesJson = _stmt.getText(_columnIndexOfSelectedResourcesJson)
          }
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          // The constructor arguments follow the entity's field order, which is the same order the
          // insert adapter binds.
          _item = AiHistoryConversationEntity(_tmpUserId,_tmpSourceType,_tmpConversationId,_tmpChatType,_tmpAudioRecordId,_tmpTitle,_tmpSummary,_tmpStatus,_tmpStartedAt,_tmpLastMessageAt,_tmpEndedAt,_tmpDurationSeconds,_tmpMessageCount,_tmpSourceMetadataJson,_tmpSelectedResourcesJson,_tmpCachedAt)
          _result = _item
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every message of one conversation and keeps the conversation row; the SQL is the same
   * as in clearMessagesForConversation.
   */
  public override suspend fun deleteMessages(userId: String, sourceType: String, conversationId: String) {
    val _sql: String = "DELETE FROM ai_conversation_history_message WHERE userId = ? AND sourceType = ? AND conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the ai_conversation_history row; this statement leaves its messages in
   * ai_conversation_history_message. Deleting an absent conversation does nothing.
   */
  public override suspend fun deleteConversation(userId: String, sourceType: String, conversationId: String) {
    val _sql: String = "DELETE FROM ai_conversation_history WHERE userId = ? AND sourceType = ? AND conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceType)
        _argIndex = 3
        _stmt.bindText(_argIndex, conversationId)
        // A single step runs the delete; the number of rows removed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight onto String, Long or Int without a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
