/*
 * Turns server AI conversation history responses into local database rows for one user and logs
 * what the server sent through VoiceRtcDiag. cacheConversations upserts list items and keeps each
 * row's stored selectedResourcesJson. cacheDetail upserts the conversation header, then replaces
 * that conversation's stored messages with one page, flagging duplicate messageKeys first. Each
 * call gets the DAO from AiHistoryDatabase on its own.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp

// Caches AI conversation history in the local database.
object AiConversationHistoryRepository {

    // 一行行打印拉到的消息，便于从诊断日志里看到服务端真实下发了什么。
    private fun logMessages(
        source: String,
        sourceType: String,
        conversationId: String,
        messages: List<AiConversationHistoryMessageResp>,
    ) {
        // The count is logged at info level and each message at debug level, so the per-message
        // lines can be filtered out separately.
        VoiceRtcDiag.i(
            "AiHistoryRepo",
            "messages[$source] $sourceType/$conversationId count=${messages.size}",
        )
        messages.forEachIndexed { index, msg ->
            VoiceRtcDiag.d(
                "AiHistoryRepo",
                "  [$index] role=${msg.role} status=${msg.status} turn=${msg.turnId}" +
                    " text=${VoiceRtcDiag.preview(msg.content)}",
            )
        }
    }

    suspend fun cacheConversations(
        context: Context,
        userId: String,
        items: List<AiConversationHistoryItemResp>,
    ) {
        // Empty input returns before the database is opened.
        if (items.isEmpty()) return
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // 刷新列表时保留本地已缓存的 selectedResourcesJson。
        val entities =
            items.mapNotNull { item ->
                val sourceType = item.sourceType?.trim().orEmpty()
                val conversationId = item.conversationId?.trim().orEmpty()
                // The DAO is read once per item, in sequence, and only when both keys are
                // non-empty after trimming; otherwise null is passed to the mapper.
                val existingSelectedResourcesJson: String? =
                    if (sourceType.isNotEmpty() && conversationId.isNotEmpty()) {
                        dao.getConversation(userId, sourceType, conversationId)?.selectedResourcesJson
                    } else {
                        null
                    }
                // Items for which the mapper returns null are dropped by mapNotNull.
                AiHistoryMapper.toEntity(userId, item, existingSelectedResourcesJson)
            }
        // If every item mapped to null, no upsert is made.
        if (entities.isEmpty()) return
        dao.upsertConversations(entities)
        VoiceRtcDiag.d("AiHistoryRepo", "cacheConversations upserted=${entities.size}")
    }

    private suspend fun cacheDetail(
        context: Context,
        userId: String,
        detail: AiConversationHistoryDetailResp,
    ) {
        val conv = detail.conversation
        val sourceType = conv?.sourceType?.trim().orEmpty()
        val conversationId = conv?.conversationId?.trim().orEmpty()
        if (sourceType.isEmpty() || conversationId.isEmpty()) {
            // 缺少 sourceType/conversationId 时不缓存。
            VoiceRtcDiag.w("AiHistoryRepo", "cacheDetail skip: missing sourceType/conversationId")
            return
        }
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // The header is upserted only when the mapper returns non-null, but the messages below are
        // written either way.
        conv?.let { dto -> AiHistoryMapper.toEntity(userId, dto)?.let { dao.upsertConversations(listOf(it)) } }
        // A missing messagePage or content gives an empty list, and each entity gets its index
        // within this page.
        val contents = detail.messagePage?.content.orEmpty()
        val entities =
            contents.mapIndexed { idx, dto ->
                AiHistoryMapper.toEntity(
                    userId,
                    sourceType,
                    conversationId,
                    dto,
                    idx,
                )
            }
        // 写入前按 messageKey 分组，若同一页里有重复 key 则提前打 w 日志。
        val batchDupKeys =
            entities
                .groupBy { it.messageKey }
                .filterValues { it.size > 1 }
        if (batchDupKeys.isNotEmpty()) {
            VoiceRtcDiag.w(
                "AiHistoryRepo",
                "cacheDetail DUP messageKey count=${batchDupKeys.size} keys=${batchDupKeys.keys.take(8)}" +
                    " for $sourceType/$conversationId",
            )
            // The analysis receives the raw DTOs, not the mapped entities.
            AiHistoryDupDiag.analyzeMessages(
                "cache_write_input_dup_keys",
                sourceType,
                conversationId,
                contents,
            )
        }
        dao.replaceMessagesForConversation(userId, sourceType, conversationId, entities)
        // uniqKeys subtracts n-1 for each duplicate group of size n; for example, 10 entities with
        // one key appearing 3 times give 10-2=8.
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "cacheDetail upserted msgs=${entities.size} uniqKeys=${batchDupKeys.let { entities.size - it.values.sumOf { g -> g.size - 1 } }}" +
                " for $sourceType/$conversationId",
        )
    }

}
