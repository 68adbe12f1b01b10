/*
 * Loads one conversation's detail from the server, pulls every message page into a single list,
 * writes that list to the local cache and returns it. A positive anchor message id first triggers
 * a separate request that can redirect the source type and conversation id, or end the call early
 * with an error code or a cached result. AiHistoryDetailMessagePager.collectAll then drives the
 * page requests through a callback that turns each response into a PageWire. A failed fetch can
 * fall back to detailCached. A successful fetch goes through cacheDetail, and the stored rows are
 * read back through the DAO so duplicates can be compared before and after the write.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryMessagePageResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import java.util.concurrent.CancellationException

// This file shows part of the object AiConversationHistoryRepository: the remote detail loader that
// resolves an anchor message, fetches every page, caches the result and falls back to the local cache.
// Members used here that are declared elsewhere in the object:
//   suspend fun detailCached(context: Context, userId: String, sourceType: String, conversationId: String): DetailResult
//   private fun logMessages(source: String, sourceType: String, conversationId: String, messages: List<AiConversationHistoryMessageResp>)
//   private suspend fun cacheDetail(context: Context, userId: String, detail: AiConversationHistoryDetailResp)
//   class DetailResult
object AiConversationHistoryRepository {

    /**
     * Returns a DetailResult whose resolved anchor, source type and conversation id reflect any
     * redirect from the anchor step. Early anchor errors return an empty result with errorCode set
     * and never read the cache, even when fallbackToCache is true.
     */
    suspend fun detailRemoteAndCache(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        pageNum: Int,
        pageSize: Int,
        fallbackToCache: Boolean,
        anchorMessageId: Long? = null,
    ): DetailResult {
        var resolvedSourceType = sourceType
        var resolvedConversationId = conversationId
        // Clamps the page size so a zero or negative request still pages; for example, pageSize 0
        // becomes 1.
        val sz = pageSize.coerceAtLeast(1)
        var resolvedAnchor: Long? = null
        // Null, zero or negative anchors skip resolution entirely, and the full fetch then uses
        // the caller's ids unchanged.
        if (anchorMessageId != null && anchorMessageId > 0L) {
            VoiceRtcDiag.d(
                "AiHistoryRepo",
                "detailRemote ▶ anchor resolve $sourceType/$conversationId anchor=$anchorMessageId",
            )
            // Network and parsing exceptions become a failed Result, but CancellationException is
            // rethrown so coroutine cancellation still propagates.
            val anchorRes = runCatching {
                handle(
                    ApiProvider.service.aiHistoryConversationsDetail(
                        AiConversationHistoryDetailReq(
                            sourceType = sourceType,
                            conversationId = conversationId,
                            pageNum = 1,
                            pageSize = sz,
                            anchorMessageId = anchorMessageId,
                        ),
                    ),
                )
            }.onFailure { e ->
                if (e is CancellationException) throw e
                VoiceRtcDiag.e("AiHistoryRepo", "detailRemote anchor exception: ${e.message}", e)
            }
            // After an exception apiResp is null, so code is null and the flow reaches the generic
            // failure branch below.
            val apiResp = anchorRes.getOrNull()
            val code = apiResp?.code
            val anchorDetail = apiResp?.data
            val anchorReason = anchorDetail?.reason?.trim().orEmpty()
            // Either reason string is treated as a 409 whatever the actual code, and a blank
            // reason is reported as ANCHOR_UNAVAILABLE.
            if (code == 409 || anchorReason.equals("ANCHOR_UNAVAILABLE", true) ||
                anchorReason.equals("LEGACY_ANCHOR_MAPPING_MISSING", true)
            ) {
                VoiceRtcDiag.w("AiHistoryRepo", "detailRemote anchor 409 reason=$anchorReason")
                return DetailResult(
                    null,
                    emptyList(),
                    false,
                    false,
                    errorCode = 409,
                    errorReason = anchorReason.ifBlank { "ANCHOR_UNAVAILABLE" },
                )
            }
            if (code == 404) {
                VoiceRtcDiag.w("AiHistoryRepo", "detailRemote anchor 404")
                return DetailResult(null, emptyList(), false, false, errorCode = 404)
            }
            if (code == 10101) {
                VoiceRtcDiag.w("AiHistoryRepo", "detailRemote anchor 10101")
                return DetailResult(null, emptyList(), false, false, errorCode = 10101)
            }
            if (code == 501) {
                VoiceRtcDiag.w("AiHistoryRepo", "detailRemote anchor 501")
                return DetailResult(null, emptyList(), false, false, errorCode = 501)
            }
            // Only a 200 with a body redirects the fetch. Blank or missing conversation fields
            // keep the caller's values. A server anchor of 0 or null falls back to the requested
            // id, so requesting 42 and receiving 0 gives resolvedAnchor 42.
            if (code == 200 && anchorDetail != null) {
                val conv = anchorDetail.conversation
                val st = conv?.sourceType?.trim().orEmpty()
                val cid = conv?.conversationId?.trim().orEmpty()
                if (st.isNotEmpty()) resolvedSourceType = st
                if (cid.isNotEmpty()) resolvedConversationId = cid
                resolvedAnchor = anchorDetail.resolvedAnchorMessageId?.takeIf { it > 0L } ?: anchorMessageId
                VoiceRtcDiag.i(
                    "AiHistoryRepo",
                    "detailRemote anchor resolved $sourceType/$conversationId → $resolvedSourceType/$resolvedConversationId resolvedAnchor=$resolvedAnchor",
                )
            } else {
                VoiceRtcDiag.w("AiHistoryRepo", "detailRemote anchor failed code=$code msg=${apiResp?.message}")
                // Any other code, or an exception, reads the cache using the caller's original
                // ids, because nothing was resolved.
                if (fallbackToCache) return detailCached(context, userId, sourceType, conversationId)
                return DetailResult(null, emptyList(), false, false, errorCode = code)
            }
        }
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailRemote ▶ $resolvedSourceType/$resolvedConversationId fetchAll pageSize=$sz",
        )
        // The callback receives each page number chosen by the pager. It always sends the resolved
        // ids with no anchor, since the anchor was only needed to locate the conversation. A null
        // result means the pager gave up.
        val collected = AiHistoryDetailMessagePager.collectAll(sz) { scheduledPageNum ->
            runCatching {
                handle(
                    ApiProvider.service.aiHistoryConversationsDetail(
                        AiConversationHistoryDetailReq(
                            sourceType = resolvedSourceType,
                            conversationId = resolvedConversationId,
                            pageNum = scheduledPageNum,
                            pageSize = sz,
                            anchorMessageId = null,
                        ),
                    ),
                )
            }.fold(
                onSuccess = { apiResp ->
                    val detail = apiResp.data
                    val pageWire = if (apiResp.code == 200 && detail != null) {
                        // Missing pagination fields default to zero or false, so a response
                        // without a messages block reads as an empty page with no next page.
                        PageWire(
                            messages = detail.messages?.list.orEmpty(),
                            total = detail.messages?.total ?: 0L,
                            pageNum = detail.messages?.pageNum ?: 0L,
                            pageCount = detail.messages?.pages ?: 0L,
                            hasNext = detail.messages?.hasNextPage == true,
                            isFirstPage = detail.messages?.isFirstPage == true,
                            isLastPage = detail.messages?.isLastPage == true,
                            conversation = detail.conversation,
                        )
                    } else {
                        // A non-200 code or an empty body still reports success true, together
                        // with the real code and a null wire, which leaves the decision to the
                        // pager.
                        null
                    }
                    DetailPageResult(true, apiResp.code, pageWire)
                },
                onFailure = { t ->
                    if (t is CancellationException) throw t
                    DetailPageResult(false, 500, null)
                },
            )
        }
        if (collected == null) {
            VoiceRtcDiag.w("AiHistoryRepo", "detail remote failed (all-pages)")
            // The cached result is copied with the resolved identifiers so the caller learns about
            // a redirect even when it is served from cache.
            if (fallbackToCache) return detailCached(context, userId, resolvedSourceType, resolvedConversationId).copy(
                resolvedAnchorMessageId = resolvedAnchor,
                resolvedSourceType = resolvedSourceType,
                resolvedConversationId = resolvedConversationId,
            )
            // Without fallback the caller gets an empty result that still carries the resolved
            // anchor and ids.
            return DetailResult(
                null,
                emptyList(),
                false,
                false,
                resolvedAnchor,
                resolvedSourceType,
                resolvedConversationId,
            )
        }
        // Repackages all collected messages as page 1 of 1, with total equal to the collected
        // count and pageSize keeping the requested size. For example, 230 messages fetched 100 at
        // a time give total 230, pages 1 and pageSize 100.
        val mergedPage = AiConversationHistoryMessagePageResp(
            list = collected.messages,
            total = collected.messages.size.toLong(),
            pageNum = 1,
            pages = 1,
            pageSize = sz.toLong(),
            hasNextPage = true,
            isFirstPage = true,
            isLastPage = collected.messages.isEmpty(),
        )
        val merged = AiConversationHistoryDetailResp(
            conversation = collected.conversation,
            messages = mergedPage,
            resolvedAnchorMessageId = resolvedAnchor,
        )
        // Runs the duplicate analysis on the raw fetched list before caching, which gives a
        // baseline for the cache_after_write analysis below.
        AiHistoryDupDiag.analyzeMessages("remote", resolvedSourceType, resolvedConversationId, collected.messages)
        // Must finish before listMessages so that the read-back reflects this write.
        cacheDetail(context, userId, merged)
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // Reads the stored rows for the resolved ids and maps them back to response objects for
        // the second analysis.
        val cacheMessagesAfter = dao.listMessages(userId, resolvedSourceType, resolvedConversationId).map(AiHistoryMapper::toResp)
        AiHistoryDupDiag.analyzeMessages("cache_after_write", resolvedSourceType, resolvedConversationId, cacheMessagesAfter)
        val n = collected.messages.size
        VoiceRtcDiag.i(
            "AiHistoryRepo",
            "detailRemote ◀ ok $resolvedSourceType/$resolvedConversationId msgs=$n cacheAfter=${cacheMessagesAfter.size} title=${VoiceRtcDiag.preview(merged.conversation?.title, 60)}",
        )
        logMessages("remote", resolvedSourceType, resolvedConversationId, collected.messages)
        // Returns the freshly fetched conversation and messages rather than the cached read-back,
        // so the caller sees exactly what the server sent.
        return DetailResult(
            collected.conversation,
            collected.messages,
            false,
            true,
            resolvedAnchor,
            resolvedSourceType,
            resolvedConversationId,
        )
    }

}
