/*
 * Reads AI conversation history only from the local Room cache, with no network access. Each
 * reader gets the DAO from AiHistoryDatabase, looks up the conversation row, maps entities through
 * AiHistoryMapper, logs one VoiceRtcDiag line, and wraps the result in DetailResult. The three
 * functions are independent and need no call order.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag

// This file is an excerpt of AiConversationHistoryRepository. It holds the cached-history
// readers: the tail of a conversation and a paged slice of its messages, plus a count of
// cached messages. The rest of the object, including the remote refresh path, lives elsewhere.
//
// Members used here, declared elsewhere:
//   class DetailResult
object AiConversationHistoryRepository {

    /** @return 本地缓存的消息条数 */
    suspend fun countCachedMessages(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
    ): Int {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // The count uses the same user, source type and conversation keys as the two readers.
        return dao.countMessages(userId, sourceType, conversationId)
    }

    /**
     * 仅读 Room：会话 +「最近 limit 条」正序。
     * 尾部查询结果在内存中反序。
     */
    suspend fun detailCachedTail(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        limit: Int,
    ): DetailResult {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        val convEntity = dao.getConversation(userId, sourceType, conversationId)
        // If there is no conversation row, the conversation is null, but messages are still
        // queried and returned.
        val conversation = convEntity?.let { AiHistoryMapper.toResp(it) }
        // A zero or negative limit becomes 1, so limit=-5 queries one message.
        val queryLimit = limit.coerceAtLeast(1)
        val entitiesDesc = dao.listMessagesTail(userId, sourceType, conversationId, queryLimit)
        // The tail query returns rows newest first; asReversed plus map copies them oldest first,
        // so [m9, m8, m7] becomes [m7, m8, m9].
        val messages = entitiesDesc.asReversed().map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailCachedTail $sourceType/$conversationId limit=$queryLimit msgs=${messages.size} title=${VoiceRtcDiag.preview(conversation?.title, 60)}",
        )
        // Both cached readers pass the same fixed flag pair, true then false.
        return DetailResult(
            conversation,
            messages,
            true,
            false,
        )
    }

    /** 仅读 Room：会话 + 从 [offset] 起的一页消息。 */
    suspend fun detailCachedPage(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        pageSize: Int = 50,
        offset: Int,
    ): DetailResult {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        val convEntity = dao.getConversation(userId, sourceType, conversationId)
        val conversation = convEntity?.let { AiHistoryMapper.toResp(it) }
        val queryLimit = pageSize.coerceAtLeast(1)
        // A negative offset becomes 0, so offset=-3 with pageSize 50 reads the first 50 rows.
        val queryOffset = offset.coerceAtLeast(0)
        val entities = dao.listMessagesPage(userId, sourceType, conversationId, queryLimit, queryOffset)
        // Unlike the tail reader, the page keeps the order the DAO returns.
        val messages = entities.map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailCachedPage $sourceType/$conversationId offset=$queryOffset limit=$queryLimit msgs=${messages.size}",
        )
        return DetailResult(
            conversation,
            messages,
            true,
            false,
        )
    }

}
