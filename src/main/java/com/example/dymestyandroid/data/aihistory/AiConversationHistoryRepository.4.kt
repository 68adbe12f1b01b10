/*
 * Loads one page of an AI conversation's messages centred on an anchor message and turns the
 * response into a DetailResult. The page size is clamped and the anchor is checked first. The
 * service call's outcome is then sorted into anchor errors, reported codes, a cache fallback or
 * success, in that order. On success, the page is passed to upsertDetailPage under the canonical
 * ids before it is returned.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import java.util.concurrent.CancellationException

object AiConversationHistoryRepository {

    /**
     * Fetch the detail page around an anchor message and write it to the local cache.
     * Falls back to the cached detail when the remote call fails and [fallbackToCache] is set.
     */
    suspend fun detailRemoteAnchorPageAndCache(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        anchorMessageId: Long,
        pageSize: Int = 50,
        fallbackToCache: Boolean = true,
    ): DetailResult {
        // A page size of zero or less becomes 1, so 0 requests a single message.
        val ps = pageSize.coerceAtLeast(1)
        // A non-positive anchor returns at once with code 501, and no request is made.
        val anchor = anchorMessageId.takeIf { it > 0L } ?: return DetailResult(
            conversation = null,
            messages = emptyList(),
            hasMore = false,
            fromRemote = false,
            anchorErrorCode = 501,
            anchorReason = null,
        )
        VoiceRtcDiag.d("AiHistoryRepo", "detailRemoteAnchor ▶ $sourceType/$conversationId anchor=$anchor")
        // Any exception is logged and turns resp into null, so code is null and the call ends in
        // the fallback branch below. Cancellation is rethrown so that coroutine cancellation still
        // propagates.
        val resp = runCatching {
            ApiProvider.service.aiHistoryConversationsDetail(
                AiConversationHistoryDetailReq(
                    sourceType = sourceType,
                    conversationId = conversationId,
                    pageNumber = 1,
                    pageSize = ps,
                    anchorMessageId = anchor,
                ),
            ).handle()
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            VoiceRtcDiag.e("AiHistoryRepo", "detailRemoteAnchor exception: ${t.message}", t)
            null
        }

        val code = resp?.code
        val data = resp?.data
        val reason = data?.reason?.trim().orEmpty()
        // The reason is trimmed and compared case-insensitively. This check runs before the code
        // branch, so either reason yields 409 even when the code is 404. A blank reason is
        // reported as ANCHOR_UNAVAILABLE.
        if (code == 409 || reason.equals("ANCHOR_UNAVAILABLE", true) || reason.equals("LEGACY_ANCHOR_MAPPING_MISSING", true)) {
            return DetailResult(
                conversation = null,
                messages = emptyList(),
                hasMore = false,
                fromRemote = false,
                anchorErrorCode = 409,
                anchorReason = reason.ifBlank { "ANCHOR_UNAVAILABLE" },
            )
        }
        // These codes are returned as the error code and never fall back to the cache.
        if (code == 404 || code == 10101 || code == 501) {
            return DetailResult(
                conversation = null,
                messages = emptyList(),
                hasMore = false,
                fromRemote = false,
                anchorErrorCode = code,
            )
        }

        // This covers every other non-200 code, a missing data field, and an exception, where the
        // code is null.
        if (code != 200 || data == null) {
            VoiceRtcDiag.w("AiHistoryRepo", "detailRemoteAnchor failed code=$code msg=${resp?.message}")
            if (!fallbackToCache) {
                return DetailResult(
                    conversation = null,
                    messages = emptyList(),
                    hasMore = false,
                    fromRemote = false,
                    anchorErrorCode = code,
                )
            }
            return detailCached(context, userId, sourceType, conversationId)
        }

        val c = data.conversation
        // Server values win when they are non-blank after trimming; otherwise the request
        // arguments are kept.
        val st = c?.sourceType?.trim().orEmpty().ifBlank { sourceType }
        val cid = c?.conversationId?.trim().orEmpty().ifBlank { conversationId }
        val resolvedAnchor = data.resolvedAnchorMessageId?.takeIf { it > 0L } ?: anchor
        val pageItems = data.messagePage?.content ?: emptyList()
        // Page numbers start at 1. Total pages lie between pn and 200, so pn=3 with tp=0 gives 3,
        // and tp=500 gives 200.
        val pn = (data.messagePage?.pageNumber?.toInt() ?: 0).coerceAtLeast(1)
        val tp = data.messagePage?.totalPages?.toInt() ?: 0
        val totalPages = tp.coerceAtLeast(pn).coerceAtLeast(1).coerceAtMost(200)

        upsertDetailPage(context, userId, st, cid, c, pageItems)
        VoiceRtcDiag.i(
            "AiHistoryRepo",
            "detailRemoteAnchor ◀ ok $st/$cid page=$pn/$totalPages msgs=${pageItems.size} resolvedAnchor=$resolvedAnchor",
        )
        // hasMore is always false here, and only page pn is recorded as loaded.
        return DetailResult(
            conversation = c,
            messages = pageItems,
            hasMore = false,
            fromRemote = true,
            resolvedAnchorMessageId = resolvedAnchor,
            canonicalSourceType = st,
            canonicalConversationId = cid,
            detailTotalPages = totalPages,
            detailLoadedPages = setOf(pn),
            detailPageMessages = mapOf(pn to pageItems),
        )
    }

}
