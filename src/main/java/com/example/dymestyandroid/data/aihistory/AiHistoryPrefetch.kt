/*
 * Warms local caches for AI conversation history. It picks the first resumable session from the
 * first page of 20 list entries, reading the cache first and calling the remote list-and-cache
 * call only when the cache has no suitable entry. It then loads that session's latest detail page
 * unless cached messages already exist. All work runs on Dispatchers.IO, and failures are caught
 * and logged rather than thrown.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 预热：会话列表 + 最新可恢复会话的详情（缓存优先，失败静默）。
 */
object AiHistoryPrefetch {
    private const val TAG = "AiHistoryPrefetch"

    /**
     * An item qualifies only with non-blank conversationId and sourceType and a messageCount above
     * zero, where a null count counts as 0. The first match in list order wins.
     */
    fun firstResumableHistoryItem(items: List<AiConversationHistoryItemResp>): AiConversationHistoryItemResp? =
        items.firstOrNull { item ->
            item.conversationId.isNullOrBlank().not() &&
                item.sourceType.isNullOrBlank().not() &&
                (item.messageCount ?: 0) > 0
        }

    suspend fun prefetchConversationDetails(
        context: Context,
        userId: String,
        items: List<AiConversationHistoryItemResp>,
    ) {
        // A blank user or an empty list means there is nothing to prefetch.
        if (userId.isBlank() || items.isEmpty()) return
        val app = context.applicationContext
        withContext(Dispatchers.IO) {
            for (item in items) {
                val st = item.sourceType?.trim().orEmpty()
                val cid = item.conversationId?.trim().orEmpty()
                // Keys are trimmed first, so a sourceType of " " becomes empty and the item is
                // skipped.
                if (st.isEmpty() || cid.isEmpty()) continue
                // A failed cache read counts as no cache, which leads to a remote fetch instead of
                // ending the loop.
                val hasCache = runCatching {
                    AiConversationHistoryRepository.detailCachedTail(app, userId, st, cid, 50)
                }.getOrNull()?.messages?.isNotEmpty() == true
                if (hasCache) continue
                // Each item is fetched on its own, so one failure does not stop the rest.
                runCatching {
                    AiConversationHistoryRepository.detailRemoteLatestAndCache(
                        context = app,
                        userId = userId,
                        sourceType = st,
                        conversationId = cid,
                        pageSize = AiHistoryDetailMessagePager.PAGE_SIZE,
                        fallbackToCache = false,
                        estimatedMessageCount = item.messageCount,
                    )
                }.onSuccess { remote ->
                    Timber.tag(TAG).d("%s", "prefetch latest ok $st/$cid msgs=${remote.messages.size} pages=${remote.totalPages}")
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    Timber.tag(TAG).d("prefetch detail skip $st/$cid: ${e.message}")
                }
            }
        }
    }

    suspend fun prefetchLatestResumable(context: Context, userId: String) {
        if (userId.isBlank()) return
        val app = context.applicationContext
        withContext(Dispatchers.IO) {
            val fromCache = runCatching {
                AiConversationHistoryRepository.listCached(app, userId, 1, 20)
            }.getOrNull()
            var first = firstResumableHistoryItem(fromCache?.items.orEmpty())
            // The remote list is fetched only when the cache page is missing, empty or has no
            // qualifying item.
            if (first == null) {
                val remote = runCatching {
                    AiConversationHistoryRepository.listRemoteAndCache(app, userId, pageNum = 1, pageSize = 20)
                }.getOrNull()
                first = firstResumableHistoryItem(remote?.items.orEmpty())
            }
            if (first == null) {
                Timber.tag(TAG).d("prefetchLatestResumable: no resumable session")
                return@withContext
            }
            // This reuses the detail prefetch with one item, so a session whose detail is already
            // cached costs no network call.
            prefetchConversationDetails(app, userId, listOf(first))
        }
    }
}
