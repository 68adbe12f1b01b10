/*
 * Keeps a local Room cache of AI conversation history in step with a remote service, which is
 * reached through ApiProvider.service and unwrapped with handle(). Deletion calls the remote first
 * and clears local rows per (userId, sourceType, conversationId) only after a 200 reply, so a
 * failed call leaves the cache as it was. Detail pages are fetched one at a time, joined in
 * page-number order and upserted through the DAO from AiHistoryDatabase.get(context). Blank
 * identity fields in a response are filled from caller values so local keys stay usable, and each
 * step logs through VoiceRtcDiag.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDeleteItem
import com.example.dymestyandroid.api.AiConversationHistoryDeleteReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle

import java.util.concurrent.CancellationException

/**
 * AI 对话历史仓储：远端拉取的数据写入本地 Room 缓存；
 * 用户发起的删除先调远端、成功后再删本地。
 */
object AiConversationHistoryRepository {

    /**
     * **远端删除**：远端删除成功后，按 (userId, sourceType, conversationId) 级联删除本地缓存。
     *
     * 成功返回 true；远端失败（业务非 200 / 异常）返回 false，本地**不动**。
     */
    suspend fun deleteRemoteAndCache(
        context: Context,
        userId: String,
        items: List<AiConversationHistoryDeleteItem>,
    ): Boolean {
        // An empty list counts as success, with no network call and no logging.
        if (items.isEmpty()) return true
        val summary = items.joinToString { "${it.sourceType}/${it.conversationId}" }
        VoiceRtcDiag.i("AiHistoryRepo", "delete ▶ count=${items.size} keys=$summary")
        // Any exception from the request or from handle() is logged and turned into false, and so
        // is any reply code other than 200.
        val remote = runCatching {
            val resp = ApiProvider.service
                .aiHistoryConversationsDelete(AiConversationHistoryDeleteReq(items = items))
                .handle()
            resp.code == 200
        }.onFailure { e ->
            VoiceRtcDiag.e("AiHistoryRepo", "delete exception: ${e.message}", e)
        }.getOrElse { false }
        if (!remote) {
            VoiceRtcDiag.w("AiHistoryRepo", "delete remote failed")
            return false
        }
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // Each item gets its own cascade delete, and only rows of the given userId are targeted,
        // since userId comes from the caller and not from the items.
        items.forEach { item ->
            dao.deleteConversationCascade(userId, item.sourceType, item.conversationId)
        }
        VoiceRtcDiag.i("AiHistoryRepo", "delete ◀ ok local cleared count=${items.size}")
        return true
    }

    // ------------- internals -------------

    /**
     * 把网络返回的 conversation 快照与已知的 (sourceType, conversationId) 合并。
     *
     * 远端两个字段（trim 后）都非空时原样返回；否则用调用方传入的值补齐空白字段，
     * 保证本地主键和下一次带参请求可用。
     */
    private fun conversationWithIdentity(
        conversation: AiConversationHistoryItemResp?,
        sourceType: String,
        conversationId: String,
    ): AiConversationHistoryItemResp {
        // With no conversation in the response, a minimal entity is built that carries only the
        // caller's two key fields.
        if (conversation == null) {
            // 没有 conversation：用调用方字段合成一个最小实体。
            return AiConversationHistoryItemResp(
                sourceType = sourceType,
                conversationId = conversationId,
            )
        }
        val remoteSourceType = conversation.sourceType?.trim().orEmpty()
        val remoteConversationId = conversation.conversationId?.trim().orEmpty()
        // When both trimmed fields are non-empty, the original object is returned as it was,
        // untrimmed.
        if (remoteSourceType.isNotEmpty() && remoteConversationId.isNotEmpty()) return conversation
        // 任一字段为空就用调用方值兜底，避免主键不完整。
        val effectiveSourceType =
            if (remoteSourceType.isBlank()) sourceType else remoteSourceType
        val effectiveConversationId =
            if (remoteConversationId.isBlank()) conversationId else remoteConversationId
        return conversation.copy(
            sourceType = effectiveSourceType,
            conversationId = effectiveConversationId,
        )
    }

    /** 详情分页单页拉取。 */
    internal suspend fun fetchDetailPage(
        sourceType: String,
        conversationId: String,
        pageNum: Int,
        pageSize: Int,
    ): AiConversationHistoryDetailResp? {
        val resp = runCatching {
            ApiProvider.service.aiHistoryConversationsDetail(
                AiConversationHistoryDetailReq(
                    sourceType = sourceType,
                    conversationId = conversationId,
                    pageNum = pageNum,
                    pageSize = pageSize,
                ),
            ).handle()
        }.onFailure { e ->
            if (e is CancellationException) throw e
            VoiceRtcDiag.e(
                "AiHistoryRepo",
                "detailRemote exception page=$pageNum: ${e.message}",
                e,
            )
        }.getOrNull()
        // Null covers three cases that the caller cannot tell apart: an exception, a non-200 code,
        // or a missing data field.
        if (resp == null || resp.code != 200 || resp.data == null) {
            VoiceRtcDiag.w(
                "AiHistoryRepo",
                "detailRemote page=$pageNum failed code=${resp?.code} msg=${resp?.message}",
            )
            return null
        }
        return resp.data
    }

    /** 按服务端 `pageNum` 键拼接消息（1..max）；缺页时该页消息缺失。 */
    private fun mergePagesInOrder(
        totalPages: Int,
        pages: Map<Int, List<AiConversationHistoryMessageResp>>,
    ): List<AiConversationHistoryMessageResp> {
        if (pages.isEmpty()) return emptyList()
        val maxKey = pages.keys.maxOrNull() ?: 0
        // Example: totalPages 2 with page keys {1, 3} gives maxKey 3, so pages 1 to 3 are walked,
        // and page 2 adds nothing. Keys of 0 or below are never read.
        val pageCount = totalPages.coerceAtLeast(maxKey)
        val out = ArrayList<AiConversationHistoryMessageResp>()
        for (p in 1..pageCount) {
            out.addAll(pages[p].orEmpty())
        }
        return out
    }

    /**
     * 写入本地：conversation（若不为空）+ 消息逐条 upsert。
     * sourceType / conversationId 为空时不写。
     */
    private suspend fun upsertDetailPage(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        conversation: AiConversationHistoryItemResp?,
        messages: List<AiConversationHistoryMessageResp>,
    ) {
        // Empty key fields would give rows with an incomplete key, so nothing is written, not even
        // the conversation.
        if (sourceType.isEmpty() || conversationId.isEmpty()) return
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        conversation?.let {
            // A null from the mapper skips the conversation row, but the messages are still
            // written.
            AiHistoryMapper.toEntity(userId, it)?.let { e -> dao.upsertConversations(listOf(e)) }
        }
        if (messages.isEmpty()) return
        // Each message gets its index in this list, starting from 0. Indices restart on every
        // call, so they follow whatever list the caller passes in.
        val msgRows = messages.mapIndexed { i, m ->
            AiHistoryMapper.toEntity(userId, sourceType, conversationId, m, i)
        }
        dao.upsertMessages(msgRows)
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "upsertDetailPage msgs=${msgRows.size} for $sourceType/$conversationId",
        )
    }
}
