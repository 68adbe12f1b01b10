/*
 * Fetches AI conversation detail messages from the remote source one page at a time, writes each
 * fetched page into the local history cache, and returns a DetailResult describing what was
 * loaded. The latest-page path asks the pager to find the last page, using a message-count hint
 * from the caller or from the cached conversation row. When that remote lookup fails, it can fall
 * back to the cached tail. The single-page path fetches only the requested page. Both paths take
 * cache keys from the returned conversation, fall back to the caller's ids when those are blank,
 * and report the loaded page numbers plus a page-to-messages map.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag

object AiConversationHistoryRepository {

    /**
     * 打开详情末页：只请求末页消息并写入缓存；远端失败且允许时降级读本地缓存。
     */
    suspend fun detailRemoteLatestAndCache(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        pageSize: Int,
        fallbackToCache: Boolean,
        estimatedMessageCount: Int? = null,
    ): DetailResult {
        // Page size has a floor of 1, so a request of 0 or -5 becomes 1.
        val pageSizeSafe = pageSize.coerceAtLeast(1)
        // The caller's estimate wins; otherwise the cached conversation's messageCount is used,
        // and countHint stays null if neither exists.
        val countHint = estimatedMessageCount
            ?: AiHistoryDatabase.get(context).aiHistoryDao()
                .getConversation(userId, sourceType, conversationId)?.messageCount
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailRemoteLatest ▶ $sourceType/$conversationId pageSize=$pageSizeSafe estimatedCount=$countHint",
        )
        val latest = AiHistoryDetailMessagePager.resolveLatestPage(
            pageSize = pageSizeSafe,
            estimatedMessageCount = countHint,
            tailFetch = { pn ->
                fetchDetailPage(sourceType, conversationId, pn, pageSizeSafe)
            },
        )
        // A null pager result means the last page could not be resolved; with fallbackToCache
        // false the caller gets an empty result with fromRemote false.
        if (latest == null) {
            VoiceRtcDiag.w("AiHistoryRepo", "detailRemoteLatest failed $sourceType/$conversationId")
            return if (fallbackToCache) {
                detailCachedTail(context, userId, sourceType, conversationId, pageSizeSafe)
            } else {
                DetailResult(null, emptyList(), hasMore = false, fromRemote = false)
            }
        }
        val conv = latest.conversation
        // Trimmed ids from the server take priority for the cache key; a blank or missing value
        // falls back to the request argument, so "  " becomes sourceType.
        val cacheSt = conv?.sourceType?.trim().orEmpty().ifBlank { sourceType }
        val cacheConv = conv?.conversationId?.trim().orEmpty().ifBlank { conversationId }
        upsertDetailPage(
            context = context,
            userId = userId,
            sourceType = cacheSt,
            conversationId = cacheConv,
            conversation = conv,
            messages = latest.messages,
        )
        // 定位末页时顺带拉到的其它页也写入缓存（末页本身已在上面写过）。
        for ((pn, pageMsgs) in latest.alreadyLoadedPages) {
            // Skipping latest.pageNum avoids writing the last page twice, and only that last page
            // is stored with the conversation record.
            if (pn != latest.pageNum) {
                upsertDetailPage(
                    context = context,
                    userId = userId,
                    sourceType = cacheSt,
                    conversationId = cacheConv,
                    conversation = null,
                    messages = pageMsgs,
                )
            }
        }
        // The latest page is added last, so its messages replace any entry with the same page
        // number in alreadyLoadedPages.
        val pending = latest.alreadyLoadedPages + (latest.pageNum to latest.messages)
        val loadedSet = setOf(latest.pageNum) + latest.alreadyLoadedPages.keys
        VoiceRtcDiag.i(
            "AiHistoryRepo",
            "detailRemoteLatest ◀ ok $cacheSt/$cacheConv page=${latest.pageNum}/${latest.totalPages} msgs=${latest.messages.size}",
        )
        // hasMore is always false here; page tracking is carried by totalPages and loadedPageNums
        // instead.
        return DetailResult(
            conversation = latest.conversation,
            messages = latest.messages,
            hasMore = false,
            fromRemote = true,
            cacheSourceType = cacheSt,
            cacheConversationId = cacheConv,
            totalPages = latest.totalPages,
            loadedPageNums = loadedSet,
            pendingPageCache = pending,
        )
    }

    /**
     * 拉取指定消息页并写入缓存；结果同时放入 [DetailResult.pendingPageCache]。
     */
    suspend fun detailRemotePageAndCache(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        pageNum: Int,
        pageSize: Int = 50,
    ): DetailResult {
        val pageSizeSafe = pageSize.coerceAtLeast(1)
        // Page numbers start at 1 here, so a request for 0 or a negative page becomes page 1.
        val safePageNum = pageNum.coerceAtLeast(1)
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailRemotePage ▶ $sourceType/$conversationId page=$safePageNum pageSize=$pageSizeSafe",
        )
        val fetched = fetchDetailPage(sourceType, conversationId, safePageNum, pageSizeSafe)
            ?: run {
                VoiceRtcDiag.w(
                    "AiHistoryRepo",
                    "detailRemotePage failed $sourceType/$conversationId page=$safePageNum",
                )
                // A failed fetch returns from the whole function with an empty non-remote result;
                // nothing is cached and no cache fallback is tried.
                return DetailResult(null, emptyList(), hasMore = false, fromRemote = false)
            }
        val pageMessages = fetched.messagePage?.content ?: emptyList()
        val cacheSt = fetched.conversation?.sourceType?.trim().orEmpty().ifBlank { sourceType }
        val cacheConv = fetched.conversation?.conversationId?.trim().orEmpty().ifBlank { conversationId }
        upsertDetailPage(
            context = context,
            userId = userId,
            sourceType = cacheSt,
            conversationId = cacheConv,
            conversation = fetched.conversation,
            messages = pageMessages,
        )
        // A missing or non-positive totalPages falls back to the requested page number, so
        // fetching page 3 with no total reports 3 pages.
        val totalPagesResolved = fetched.messagePage?.totalPages?.toInt()?.takeIf { it > 0 } ?: safePageNum
        VoiceRtcDiag.i(
            "AiHistoryRepo",
            "detailRemotePage ◀ ok $cacheSt/$cacheConv page=$safePageNum/$totalPagesResolved msgs=${pageMessages.size}",
        )
        return DetailResult(
            conversation = fetched.conversation,
            messages = pageMessages,
            hasMore = false,
            fromRemote = true,
            cacheSourceType = cacheSt,
            cacheConversationId = cacheConv,
            totalPages = totalPagesResolved,
            loadedPageNums = setOf(safePageNum),
            pendingPageCache = mapOf(safePageNum to pageMessages),
        )
    }

}
