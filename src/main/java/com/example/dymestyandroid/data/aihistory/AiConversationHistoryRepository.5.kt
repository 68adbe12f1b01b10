/*
 * Completes a conversation's message history by fetching only the pages it does not yet hold,
 * merging them with the loaded pages in page order, and writing both the fetched pages and the
 * combined detail to the local cache. The method caps the page count and returns early when
 * nothing is missing. Otherwise it hands the parallel fetching to the pager and falls back to the
 * already loaded pages when the remote load fails. Every result has fromCache = false and carries
 * the page map, so callers can see which pages are held.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessagePageResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp

// This file is an excerpt of AiConversationHistoryRepository. It holds the member that reloads the
// remaining message pages of a conversation detail from the server and caches the result.
// Members used from the rest of the class:
//   private fun conversationWithIdentity(conversation: AiConversationHistoryItemResp, sourceType: String, conversationId: String): AiConversationHistoryItemResp
//   private fun mergePagesInOrder(totalPages: Int, pages: Map<Int, List<AiConversationHistoryMessageResp>>): List<AiConversationHistoryMessageResp>
//   private suspend fun upsertDetailPage(context: Context, userId: String, sourceType: String, conversationId: String, conversation: AiConversationHistoryItemResp?, messages: List<AiConversationHistoryMessageResp>)
//   private suspend fun cacheDetail(context: Context, userId: String, detail: AiConversationHistoryDetailResp)
//   class DetailResult
object AiConversationHistoryRepository {

  /**
   * Page numbers in alreadyLoadedPages are 1-based, matching the 1..safeTotal range this method
   * checks and fetches.
   */
  suspend fun detailRemoteRemainingAndCache(
    context: Context,
    userId: String,
    sourceType: String,
    conversationId: String,
    totalPages: Int,
    alreadyLoadedPages: Map<Int, List<AiConversationHistoryMessageResp>>,
    pageSize: Int,
    conversation: AiConversationHistoryItemResp,
  ): DetailResult {
    // Clamping limits how many page requests can be made: a totalPages of 500 becomes 200, and a
    // negative value becomes 0.
    val safeTotal = totalPages.coerceIn(0, 200)
    val conv = conversationWithIdentity(conversation, sourceType, conversationId)
    // No request is needed when there is at most one page or when every page is present. For
    // example, safeTotal 3 with keys {1, 2, 3} returns at once, and safeTotal 0 gives an empty
    // range that containsAll accepts.
    if (safeTotal <= 1 || alreadyLoadedPages.keys.containsAll((1..safeTotal).toSet())) {
      val merged = mergePagesInOrder(safeTotal, alreadyLoadedPages)
      // An empty merge is not cached.
      if (merged.isNotEmpty()) {
        val fullDetail =
          AiConversationHistoryDetailResp(
            conversation = conv,
            messages =
              AiConversationHistoryMessagePageResp(
                list = merged,
                total = merged.size.toLong(),
                page = 1L,
                totalPages = 1L,
                pageSize = pageSize.toLong(),
                hasNext = true,
                hasPrev = true,
                isLastPage = false,
              ),
          )
        // The whole history is stored as one page (page 1 of 1), whatever pageSize the server
        // used.
        cacheDetail(context, userId, fullDetail)
      }
      // Success is reported without any network call, and a total of 0 is reported as 1.
      return DetailResult(
        conversation = conv,
        messages = merged,
        fromCache = false,
        remoteSyncSucceeded = true,
        sourceType = sourceType,
        conversationId = conversationId,
        totalPages = safeTotal.coerceAtLeast(1),
        loadedPages = alreadyLoadedPages.keys,
        pagesByNumber = alreadyLoadedPages,
      )
    }
    VoiceRtcDiag.d(
      "AiHistoryRepo",
      "detailRemoteRemaining ▶ $sourceType/$conversationId totalPages=$safeTotal already=${alreadyLoadedPages.keys.sorted()}",
    )
    // Fetches each missing page in parallel; null means the remote load failed.
    val chunks =
      AiHistoryDetailMessagePager.collectRemainingParallel(
        totalPages = safeTotal,
        alreadyLoadedPages = alreadyLoadedPages,
        loader = { pageNum ->
          fetchDetailPageRemote(sourceType, conversationId, pageNum, pageSize)
        },
      )
    // When the remote load fails, only the pages already held are returned, with
    // remoteSyncSucceeded false, and nothing new is cached.
    if (chunks == null) {
      VoiceRtcDiag.w("AiHistoryRepo", "detailRemoteRemaining failed $sourceType/$conversationId")
      return DetailResult(
        conversation = conversation,
        messages = mergePagesInOrder(safeTotal, alreadyLoadedPages),
        fromCache = false,
        remoteSyncSucceeded = false,
        sourceType = sourceType,
        conversationId = conversationId,
        totalPages = safeTotal,
        loadedPages = alreadyLoadedPages.keys,
        pagesByNumber = alreadyLoadedPages,
      )
    }
    val merged =
      buildMap {
        // The loaded pages go in first, so a fetched chunk with the same page number replaces that
        // entry.
        putAll(alreadyLoadedPages)
        chunks.forEach { chunk ->
          put(chunk.pageNum, chunk.messages)
          // Each fetched page is stored on its own, with no conversation attached, before the
          // combined detail is cached below.
          upsertDetailPage(context, userId, sourceType, conversationId, null, chunk.messages)
        }
      }
    // Merging is by page number, not by fetch order, so parallel completion cannot shuffle the
    // messages.
    val messages = mergePagesInOrder(safeTotal, merged)
    val fullDetail =
      AiConversationHistoryDetailResp(
        conversation = conv,
        messages =
          AiConversationHistoryMessagePageResp(
            list = messages,
            total = messages.size.toLong(),
            page = 1L,
            totalPages = 1L,
            pageSize = pageSize.toLong(),
            hasNext = true,
            hasPrev = true,
            isLastPage = messages.isEmpty(),
          ),
      )
    // The cached detail is replaced with the combined list from every page.
    cacheDetail(context, userId, fullDetail)
    VoiceRtcDiag.i(
      "AiHistoryRepo",
      "detailRemoteRemaining ◀ ok $sourceType/$conversationId pages=$safeTotal msgs=${messages.size}",
    )
    // loadedPages now covers both the pages passed in and the pages just fetched.
    return DetailResult(
      conversation = conv,
      messages = messages,
      fromCache = false,
      remoteSyncSucceeded = true,
      sourceType = sourceType,
      conversationId = conversationId,
      totalPages = safeTotal,
      loadedPages = merged.keys,
      pagesByNumber = merged,
    )
  }

}
