/*
 * Prefetches the latest messages for each history item in turn. It skips items whose trimmed
 * source type or conversation id is blank, and items whose cached tail already holds messages. A
 * failed fetch is only logged.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Prefetches conversation details for items that don't have cached data.
 */
internal suspend fun fetchConversationDetails(
    items: List<AiConversationHistoryItemResp>,
    app: Context,
    userId: String,
) {
    for (item in items) {
        val st = item.sourceType?.trim().orEmpty()
        val cid = item.conversationId?.trim().orEmpty()
        if (st.isEmpty() || cid.isEmpty()) continue
        val cachedTail = runCatching {
            AiConversationHistoryRepository.detailCachedTail(app, userId, st, cid, limit = 50)
        }.getOrNull()
        // A failed cache read gives null, so it falls through to the remote fetch just like an
        // empty tail.
        if (cachedTail != null && cachedTail.messages.isNotEmpty()) continue
        runCatching {
            AiConversationHistoryRepository.detailRemoteLatestAndCache(
                app, userId, st, cid, pageSize = AiHistoryDetailMessagePager.PAGE_SIZE, fallbackToCache = false, estimatedMessageCount = item.messageCount,
            )
        }.onSuccess { d ->
            Timber.tag("AiHistoryPrefetch").d("%s", "prefetch latest ok $st/$cid msgs=${d.messages.size} pages=${d.totalPages}")
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Only non-cancellation errors reach this log, and the loop moves on to the next item.
            Timber.tag("AiHistoryPrefetch").d("prefetch detail skip $st/$cid: ${e.message}")
        }
    }
}
