/*
 * Turns a paged conversation-detail endpoint, reached only through a caller-supplied load(page)
 * suspend function, into message lists. collectAll walks pages upward from 1 and merges them.
 * resolveLatestPage fetches only the newest page: it first tries a page estimated from a message
 * count, and otherwise loads page 1 and then the reported last page. The LatestPage it returns
 * carries totalPages and any page already fetched along the way, which the caller hands to
 * collectRemainingParallel to fetch the rest with bounded concurrency. On every path a null from
 * load fails the whole call, and page numbers are capped at MAX_PAGES.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.data.aichat.AiChatMessageListPager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 將會話詳情分頁 API 彙整為訊息清單：可循序收集全部分頁，或先取末頁再以並行拉取剩餘分頁。
 */
object AiHistoryDetailMessagePager {

    const val PAGE_SIZE = 50
    /**
     * Upper bound applied to page loops, reported totals and estimates throughout this object.
     */
    const val MAX_PAGES = 200

    /** 首載末頁後並行載入剩餘分頁的併發上限。 */
    const val PARALLEL_CONCURRENCY = 4

    /**
     * Result of collectAll; conversation is taken from the page 1 response only.
     */
    data class Collected(
        val conversation: AiConversationHistoryItemResp?,
        val messages: List<AiConversationHistoryMessageResp>,
    )

    /**
     * Result of resolveLatestPage; messages belong to pageNum, and every return path keeps
     * totalPages at or above pageNum.
     */
    data class LatestPage(
        val conversation: AiConversationHistoryItemResp?,
        val messages: List<AiConversationHistoryMessageResp>,
        val pageNum: Int,
        val totalPages: Int,
        /** 已載入分頁的訊息（依頁碼索引），供並行拉取剩餘分頁時略過。 */
        val alreadyLoadedPages: Map<Int, List<AiConversationHistoryMessageResp>> = emptyMap(),
    )

    /**
     * One page fetched by collectRemainingParallel, tagged with its number so results can be
     * re-sorted.
     */
    data class PageChunk(
        val pageNum: Int,
        val messages: List<AiConversationHistoryMessageResp>,
    )

    /**
     * 依頁循序載入完整歷史；[load] 回傳 null 代表該頁失敗，整體回傳 null。
     */
    suspend fun collectAll(
        requestPageSize: Int = PAGE_SIZE,
        load: suspend (page: Int) -> AiConversationHistoryDetailResp?,
    ): Collected? {
        /**
         * A zero or negative size is raised to 1 before it reaches resolveIsLastPage.
         */
        val pageSize = requestPageSize.coerceAtLeast(1)
        var conversation: AiConversationHistoryItemResp? = null
        val merged = mutableListOf<AiConversationHistoryMessageResp>()
        var pageNum = 1
        while (pageNum <= MAX_PAGES) {
            // One failed page discards everything merged so far.
            val detail = load(pageNum) ?: return null
            if (pageNum == 1) {
                conversation = detail.conversation
            }
            val page = detail.messagePage
            val content = page?.content.orEmpty()
            merged.addAll(content)
            // A missing totalPages is passed as 0 and a missing last flag as false.
            val isLast = AiChatMessageListPager.resolveIsLastPage(
                pageNum,
                page?.totalPages?.toInt() ?: 0,
                page?.last == true,
                content.size,
                pageSize,
            )
            if (isLast) break
            pageNum++
        }
        /**
         * If MAX_PAGES pages load without any marked last, the messages merged so far are still
         * returned.
         */
        return Collected(conversation = conversation, messages = merged)
    }

    /**
     * 依 [estimatedMessageCount] 估算末頁並直接載入；若該頁並非末頁，改載伺服器回報的末頁。
     * 無法估算或估算失準時，先載第 1 頁取得 totalPages 再載末頁。
     */
    suspend fun resolveLatestPage(
        requestPageSize: Int = PAGE_SIZE,
        estimatedMessageCount: Int? = null,
        load: suspend (page: Int) -> AiConversationHistoryDetailResp?,
    ): LatestPage? {
        val pageSize = requestPageSize.coerceAtLeast(1)
        // For example, 120 messages at size 50 estimate page 3, which is loaded first; a null
        // estimate or an estimate of 1 goes straight to the page-1 path below.
        val estimatedLast = estimateLastPage(estimatedMessageCount, pageSize)
        if (estimatedLast != null && estimatedLast > 1) {
            val latestDetail = load(estimatedLast) ?: return null
            // The server's reported total and page number take precedence over the estimate when
            // present.
            val latestTotal = resolveTotalPages(latestDetail, estimatedLast, pageSize)
            val latestPageNum = resolvePageNumber(latestDetail, estimatedLast)
            val latestConversation = latestDetail.conversation
            val latestMessages = latestDetail.messagePage?.content.orEmpty()
            val isLast = latestDetail.messagePage?.last == true ||
                (latestTotal > 0 && latestPageNum >= latestTotal)
            // A single-page conversation is normalised to page 1 of 1.
            if (isLast && latestTotal <= 1) {
                return LatestPage(
                    conversation = latestConversation,
                    messages = latestMessages,
                    pageNum = 1,
                    totalPages = 1,
                )
            }
            // The estimate hit the last page, so no other page was loaded and alreadyLoadedPages
            // stays empty.
            if (isLast) {
                return LatestPage(
                    conversation = latestConversation,
                    messages = latestMessages,
                    pageNum = latestPageNum.coerceAtLeast(1),
                    totalPages = latestTotal.coerceAtLeast(latestPageNum).coerceAtLeast(1),
                )
            }
            // The estimate undershot: for example, estimate 3 with a reported total of 5 loads
            // page 5 and hands page 3 on as already loaded. A non-last page with no larger total
            // falls through to the page-1 path after one spent request.
            if (latestTotal > latestPageNum) {
                val tailDetail = load(latestTotal) ?: return null
                return LatestPage(
                    conversation = tailDetail.conversation ?: latestConversation,
                    messages = tailDetail.messagePage?.content.orEmpty(),
                    pageNum = latestTotal,
                    totalPages = resolveTotalPages(tailDetail, latestTotal, pageSize).coerceAtLeast(latestTotal),
                    alreadyLoadedPages = mapOf(latestPageNum to latestMessages),
                )
            }
        }

        val firstDetail = load(1) ?: return null
        val detail = firstDetail.conversation
        val topMessages = firstDetail.messagePage?.content.orEmpty()
        // Clamped to 1..MAX_PAGES so the next load never asks for page 0 or a page past the cap.
        val totalPages = resolveTotalPages(firstDetail, 1, pageSize).coerceIn(1, MAX_PAGES)
        if (totalPages <= 1) {
            return LatestPage(
                conversation = detail,
                messages = topMessages,
                pageNum = 1,
                totalPages = 1,
            )
        }
        val latestDetail = load(totalPages) ?: return null
        return LatestPage(
            conversation = latestDetail.conversation ?: detail,
            messages = latestDetail.messagePage?.content.orEmpty(),
            pageNum = totalPages,
            totalPages = resolveTotalPages(latestDetail, totalPages, pageSize).coerceAtLeast(totalPages),
            alreadyLoadedPages = mapOf(1 to topMessages),
        )
    }

    /**
     * 首載末頁後，以有限併發載入其餘分頁；回傳依 pageNum 排序的 [PageChunk] 清單。
     * [load] 單頁回傳 null 時整體失敗（回傳 null）。
     */
    suspend fun collectRemainingParallel(
        totalPages: Int,
        alreadyLoaded: Map<Int, List<AiConversationHistoryMessageResp>>,
        concurrency: Int = PARALLEL_CONCURRENCY,
        load: suspend (page: Int) -> AiConversationHistoryDetailResp?,
    ): List<PageChunk>? {
        // Negative totals clamp to 0 and yield an empty list.
        val cappedTotal = totalPages.coerceIn(0, MAX_PAGES)
        if (cappedTotal <= 0) return emptyList()
        // Pages already held, such as the one fetched by resolveLatestPage, are not requested
        // again.
        val pagesToFetch = (1..cappedTotal).filter { it !in alreadyLoaded }
        if (pagesToFetch.isEmpty()) return emptyList()
        val cap = concurrency.coerceAtLeast(1)
        // coroutineScope waits for every async child; if a load throws, the siblings are cancelled
        // and the exception propagates.
        return coroutineScope {
            // One async is started per page, but only cap of them run load at the same time.
            val semaphore = Semaphore(cap)
            val chunks = pagesToFetch.map { pageNum ->
                async {
                    semaphore.withPermit {
                        // A null inside the permit yields a null chunk while the other pages keep
                        // loading.
                        val detail = load(pageNum) ?: return@withPermit null
                        PageChunk(
                            pageNum = pageNum,
                            messages = detail.messagePage?.content.orEmpty(),
                        )
                    }
                }
            }.awaitAll()
            // Any failed page makes the whole result null, discarding pages that did load.
            if (chunks.any { it == null }) return@coroutineScope null
            chunks.filterNotNull().sortedBy { it.pageNum }
        }
    }

    /** 依對話筆數與分頁大小估算末頁；無有效計數時回傳 null。 */
    fun estimateLastPage(messageCount: Int?, pageSize: Int): Int? {
        val count = messageCount ?: return null
        if (count <= 0) return null
        val size = pageSize.coerceAtLeast(1)
        // Ceiling division: 100 messages at size 50 give 2 pages, and 101 give 3.
        val pages = (count + size - 1) / size
        return pages.coerceIn(1, MAX_PAGES)
    }

    /**
     * Returns the server's totalPages clamped to 1..MAX_PAGES; when that is absent, the requested
     * page number is used as the total.
     */
    private fun resolveTotalPages(
        detail: AiConversationHistoryDetailResp,
        requestPage: Int,
        pageSize: Int,
    ): Int {
        val page = detail.messagePage
        val totalPages = page?.totalPages?.toInt() ?: 0
        if (totalPages > 0) return totalPages.coerceIn(1, MAX_PAGES)
        if (page?.last == true) return requestPage.coerceAtLeast(1)
        val contentSize = page?.content.orEmpty().size
        if (contentSize < pageSize) return requestPage.coerceAtLeast(1)
        return requestPage.coerceAtLeast(1)
    }

    /**
     * Uses the response's pageNumber when it is positive, otherwise the page that was requested.
     */
    private fun resolvePageNumber(
        detail: AiConversationHistoryDetailResp,
        fallback: Int,
    ): Int {
        val pageNum = detail.messagePage?.pageNumber?.toInt() ?: 0
        return pageNum.takeIf { it > 0 } ?: fallback
    }
}
