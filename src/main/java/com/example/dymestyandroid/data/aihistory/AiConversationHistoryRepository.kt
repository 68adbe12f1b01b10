/*
 * Serves AI conversation history pages and details, reading them from a local database or from the
 * remote API. listRemoteAndCache calls the service, writes successful results into the local cache
 * in the background, and on failure can fall back to listCached. detailCached reads one
 * conversation and its messages from the cache only. Results carry flags that tell callers whether
 * the data came from the cache.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryListReq
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AiConversationHistoryRepository {

    private const val TAG = "AiHistoryRepo"

    // Background scope for writing remote results into the local cache.
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun listCached(
        context: Context,
        userId: String,
        pageNum: Int,
        pageSize: Int,
    ): ListResult {
        // pageNum is one-based and is clamped so that zero or negative pages read the first page;
        // for example, pageNum 3 with pageSize 20 gives offset 40.
        val safePage = (pageNum - 1).coerceAtLeast(0)
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        val entities = dao.listConversations(userId, pageSize, safePage * pageSize)
        val records = entities.map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            TAG,
            "listCached userId=$userId page=$pageNum size=${records.size} " +
                "titles=${records.take(5).joinToString { VoiceRtcDiag.preview(it.title, 40) }}",
        )
        // The page counts as last when fewer rows than pageSize come back, such as 7 of 20; a
        // final page that is exactly full reports not-last, and the next call returns empty.
        return ListResult(
            records,
            pageNum,
            records.size < pageSize,
            true,
        )
    }

    suspend fun listRemoteAndCache(
        context: Context,
        userId: String,
        pageNum: Int,
        pageSize: Int,
        fallbackToCache: Boolean = true,
    ): ListResult {
        VoiceRtcDiag.d(TAG, "listRemote ▶ userId=$userId page=$pageNum pageSize=$pageSize")
        val response = runCatching {
            handle(
                ApiProvider.service.aiHistoryConversationsList(
                    AiConversationHistoryListReq(
                        pageNum = pageNum,
                        pageSize = pageSize,
                    ),
                ),
            )
        }.onFailure {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being logged as a failure and answered from cache.
            if (it is CancellationException) throw it
            VoiceRtcDiag.e(TAG, "listRemote exception: ${it.message}", it)
        }.getOrNull()
        val data = response?.data
        // A response counts as success only when it is non-null, has code 200 and has data.
        if (response != null && response.code == 200 && data != null) {
            val records = data.content.orEmpty()
            // The cache write runs in cacheScope, so this method returns without waiting for it;
            // under the SupervisorJob, a failed write does not cancel later writes.
            cacheScope.launch {
                AiConversationHistoryCacheDao.cacheConversationList(context, userId, records)
            }
            VoiceRtcDiag.i(
                TAG,
                "listRemote ◀ ok count=${records.size} last=${data.last} " +
                    "ids=${records.take(8).joinToString { "${it.sourceType}/${it.conversationId}" }}",
            )
            // The server's page number is used when present; an empty page also ends paging.
            return ListResult(
                records,
                data.pageNumber?.toInt() ?: pageNum,
                (data.last == true) || records.isEmpty(),
                false,
            )
        }
        VoiceRtcDiag.w(TAG, "list remote failed code=${response?.code} msg=${response?.message}")
        return if (fallbackToCache) {
            listCached(context, userId, pageNum, pageSize)
        } else {
            ListResult(emptyList(), pageNum, true, false)
        }
    }

    suspend fun detailCached(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
    ): DetailResult {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // The header is null when the conversation is not cached, while its messages are still
        // listed.
        val detail = dao.getConversation(userId, sourceType, conversationId)?.let { AiHistoryMapper.toResp(it) }
        val entities = dao.listMessages(userId, sourceType, conversationId)
        val messages = entities.map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            TAG,
            "detailCached $sourceType/$conversationId msgs=${messages.size} " +
                "title=${VoiceRtcDiag.preview(detail?.title, 60)}",
        )
        logMessages("cache", sourceType, conversationId, messages)
        AiHistoryDupDiag.analyzeMessages("cache", sourceType, conversationId, messages)
        return DetailResult(detail, messages, true, false)
    }
}
