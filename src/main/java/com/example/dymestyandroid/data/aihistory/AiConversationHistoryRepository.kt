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
import com.example.dymestyandroid.api.AiConversationHistoryDeleteItem
import com.example.dymestyandroid.api.AiConversationHistoryDeleteReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailReq
import com.example.dymestyandroid.api.AiConversationHistoryDetailResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryListReq
import com.example.dymestyandroid.api.AiConversationHistoryMessagePageResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * AI 对话历史仓储：远端拉取的数据写入本地 Room 缓存；
 * 用户发起的删除先调远端、成功后再删本地。
 */
// Caches AI conversation history in the local database.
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
                cacheConversations(context, userId, records)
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

    /*
     * Reads AI conversation history only from the local Room cache, with no network access. Each
     * reader gets the DAO from AiHistoryDatabase, looks up the conversation row, maps entities through
     * AiHistoryMapper, logs one VoiceRtcDiag line, and wraps the result in DetailResult. The three
     * functions are independent and need no call order.
     */
    /** @return 本地缓存的消息条数 */
    suspend fun countCachedMessages(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
    ): Int {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        // The count uses the same user, source type and conversation keys as the two readers.
        return dao.countMessages(userId, sourceType, conversationId)
    }

    /**
     * 仅读 Room：会话 +「最近 limit 条」正序。
     * 尾部查询结果在内存中反序。
     */
    suspend fun detailCachedTail(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        limit: Int,
    ): DetailResult {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        val convEntity = dao.getConversation(userId, sourceType, conversationId)
        // If there is no conversation row, the conversation is null, but messages are still
        // queried and returned.
        val conversation = convEntity?.let { AiHistoryMapper.toResp(it) }
        // A zero or negative limit becomes 1, so limit=-5 queries one message.
        val queryLimit = limit.coerceAtLeast(1)
        val entitiesDesc = dao.listMessagesTail(userId, sourceType, conversationId, queryLimit)
        // The tail query returns rows newest first; asReversed plus map copies them oldest first,
        // so [m9, m8, m7] becomes [m7, m8, m9].
        val messages = entitiesDesc.asReversed().map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailCachedTail $sourceType/$conversationId limit=$queryLimit msgs=${messages.size} title=${VoiceRtcDiag.preview(conversation?.title, 60)}",
        )
        // Both cached readers pass the same fixed flag pair, true then false.
        return DetailResult(
            conversation,
            messages,
            true,
            false,
        )
    }

    /** 仅读 Room：会话 + 从 [offset] 起的一页消息。 */
    suspend fun detailCachedPage(
        context: Context,
        userId: String,
        sourceType: String,
        conversationId: String,
        pageSize: Int = 50,
        offset: Int,
    ): DetailResult {
        val dao = AiHistoryDatabase.get(context).aiHistoryDao()
        val convEntity = dao.getConversation(userId, sourceType, conversationId)
        val conversation = convEntity?.let { AiHistoryMapper.toResp(it) }
        val queryLimit = pageSize.coerceAtLeast(1)
        // A negative offset becomes 0, so offset=-3 with pageSize 50 reads the first 50 rows.
        val queryOffset = offset.coerceAtLeast(0)
        val entities = dao.listMessagesPage(userId, sourceType, conversationId, queryLimit, queryOffset)
        // Unlike the tail reader, the page keeps the order the DAO returns.
        val messages = entities.map { AiHistoryMapper.toResp(it) }
        VoiceRtcDiag.d(
            "AiHistoryRepo",
            "detailCachedPage $sourceType/$conversationId offset=$queryOffset limit=$queryLimit msgs=${messages.size}",
        )
        return DetailResult(
            conversation,
            messages,
            true,
            false,
        )
    }

    /*
     * Fetches AI conversation detail messages from the remote source one page at a time, writes each
     * fetched page into the local history cache, and returns a DetailResult describing what was
     * loaded. The latest-page path asks the pager to find the last page, using a message-count hint
     * from the caller or from the cached conversation row. When that remote lookup fails, it can fall
     * back to the cached tail. The single-page path fetches only the requested page. Both paths take
     * cache keys from the returned conversation, fall back to the caller's ids when those are blank,
     * and report the loaded page numbers plus a page-to-messages map.
     */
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
            requestPageSize = pageSizeSafe,
            estimatedMessageCount = countHint,
            load = { pn ->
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
                DetailResult(null, emptyList(), fromCache = false, networkOk = false)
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
            fromCache = false,
            networkOk = true,
            resolvedSourceType = cacheSt,
            resolvedConversationId = cacheConv,
            totalPages = latest.totalPages,
            loadedPageNums = loadedSet,
            alreadyLoadedPages = pending,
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
                return DetailResult(null, emptyList(), fromCache = false, networkOk = false)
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
            fromCache = false,
            networkOk = true,
            resolvedSourceType = cacheSt,
            resolvedConversationId = cacheConv,
            totalPages = totalPagesResolved,
            loadedPageNums = setOf(safePageNum),
            alreadyLoadedPages = mapOf(safePageNum to pageMessages),
        )
    }

    /*
     * Loads one page of an AI conversation's messages centred on an anchor message and turns the
     * response into a DetailResult. The page size is clamped and the anchor is checked first. The
     * service call's outcome is then sorted into anchor errors, reported codes, a cache fallback or
     * success, in that order. On success, the page is passed to upsertDetailPage under the canonical
     * ids before it is returned.
     */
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
            fromCache = false,
            networkOk = false,
            errorCode = 501,
            errorReason = null,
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
                    pageNum = 1,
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
                fromCache = false,
                networkOk = false,
                errorCode = 409,
                errorReason = reason.ifBlank { "ANCHOR_UNAVAILABLE" },
            )
        }
        // These codes are returned as the error code and never fall back to the cache.
        if (code == 404 || code == 10101 || code == 501) {
            return DetailResult(
                conversation = null,
                messages = emptyList(),
                fromCache = false,
                networkOk = false,
                errorCode = code,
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
                    fromCache = false,
                    networkOk = false,
                    errorCode = code,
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
            fromCache = false,
            networkOk = true,
            resolvedAnchorMessageId = resolvedAnchor,
            resolvedSourceType = st,
            resolvedConversationId = cid,
            totalPages = totalPages,
            loadedPageNums = setOf(pn),
            alreadyLoadedPages = mapOf(pn to pageItems),
        )
    }

    /*
     * Completes a conversation's message history by fetching only the pages it does not yet hold,
     * merging them with the loaded pages in page order, and writing both the fetched pages and the
     * combined detail to the local cache. The method caps the page count and returns early when
     * nothing is missing. Otherwise it hands the parallel fetching to the pager and falls back to the
     * already loaded pages when the remote load fails. Every result has fromCache = false and carries
     * the page map, so callers can see which pages are held.
     */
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
            messagePage =
              AiConversationHistoryMessagePageResp(
                content = merged,
                totalElements = merged.size.toLong(),
                pageNumber = 1L,
                totalPages = 1L,
                pageSize = pageSize.toLong(),
                last = false,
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
        networkOk = true,
        resolvedSourceType = sourceType,
        resolvedConversationId = conversationId,
        totalPages = safeTotal.coerceAtLeast(1),
        loadedPageNums = alreadyLoadedPages.keys,
        alreadyLoadedPages = alreadyLoadedPages,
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
        alreadyLoaded = alreadyLoadedPages,
        load = { pageNum ->
          fetchDetailPage(sourceType, conversationId, pageNum, pageSize)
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
        networkOk = false,
        resolvedSourceType = sourceType,
        resolvedConversationId = conversationId,
        totalPages = safeTotal,
        loadedPageNums = alreadyLoadedPages.keys,
        alreadyLoadedPages = alreadyLoadedPages,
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
        messagePage =
          AiConversationHistoryMessagePageResp(
            content = messages,
            totalElements = messages.size.toLong(),
            pageNumber = 1L,
            totalPages = 1L,
            pageSize = pageSize.toLong(),
            last = messages.isEmpty(),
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
      networkOk = true,
      resolvedSourceType = sourceType,
      resolvedConversationId = conversationId,
      totalPages = safeTotal,
      loadedPageNums = merged.keys,
      alreadyLoadedPages = merged,
    )
  }

    /*
     * Loads one conversation's detail from the server, pulls every message page into a single list,
     * writes that list to the local cache and returns it. A positive anchor message id first triggers
     * a separate request that can redirect the source type and conversation id, or end the call early
     * with an error code or a cached result. AiHistoryDetailMessagePager.collectAll then drives the
     * page requests through a callback that turns each response into a PageWire. A failed fetch can
     * fall back to detailCached. A successful fetch goes through cacheDetail, and the stored rows are
     * read back through the DAO so duplicates can be compared before and after the write.
     */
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
                    // A non-200 code or an empty body gives null for this page, which leaves the
                    // decision to the pager.
                    apiResp.data.takeIf { apiResp.code == 200 }
                },
                onFailure = { t ->
                    if (t is CancellationException) throw t
                    null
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
            content = collected.messages,
            totalElements = collected.messages.size.toLong(),
            pageNumber = 1,
            totalPages = 1,
            pageSize = sz.toLong(),
            first = true,
            last = collected.messages.isEmpty(),
        )
        val merged = AiConversationHistoryDetailResp(
            conversation = collected.conversation,
            messagePage = mergedPage,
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

    /*
     * Keeps a local Room cache of AI conversation history in step with a remote service, which is
     * reached through ApiProvider.service and unwrapped with handle(). Deletion calls the remote first
     * and clears local rows per (userId, sourceType, conversationId) only after a 200 reply, so a
     * failed call leaves the cache as it was. Detail pages are fetched one at a time, joined in
     * page-number order and upserted through the DAO from AiHistoryDatabase.get(context). Blank
     * identity fields in a response are filled from caller values so local keys stay usable, and each
     * step logs through VoiceRtcDiag.
     */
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
        // Any exception from the request or from handle() other than cancellation is logged and
        // turned into false, and so is any reply code other than 200.
        val remote = runCatching {
            val resp = ApiProvider.service
                .aiHistoryConversationsDelete(AiConversationHistoryDeleteReq(items = items))
                .handle()
            resp.code == 200
        }.onFailure { e ->
            if (e is CancellationException) throw e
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

    /*
     * Turns server AI conversation history responses into local database rows for one user and logs
     * what the server sent through VoiceRtcDiag. cacheConversations upserts list items and keeps each
     * row's stored selectedResourcesJson. cacheDetail upserts the conversation header, then replaces
     * that conversation's stored messages with one page, flagging duplicate messageKeys first. Each
     * call gets the DAO from AiHistoryDatabase on its own.
     */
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

    /*
     * Defines the result shapes for loading AI conversation history: one page of the conversation
     * list, or one conversation with its messages, each marked as coming from cache or not.
     */
    /**
     * In DetailResult, every field after networkOk defaults to null or empty, so a caller can build
     * one from just the conversation, the messages and the two flags.
     */
    // Result of loading a conversation's details and messages.
    data class DetailResult(
        val conversation: AiConversationHistoryItemResp?,
        val messages: List<AiConversationHistoryMessageResp>,
        val fromCache: Boolean,
        val networkOk: Boolean,
        val resolvedAnchorMessageId: Long? = null,
        val resolvedSourceType: String? = null,
        val resolvedConversationId: String? = null,
        val errorCode: Int? = null,
        val errorReason: String? = null,
        val totalPages: Int? = null,
        val loadedPageNums: Set<Int> = emptySet(),
        val alreadyLoadedPages: Map<Int, List<AiConversationHistoryMessageResp>> = emptyMap()
    )

    // One page of the conversation list.
    data class ListResult(
        val items: List<AiConversationHistoryItemResp>,
        val pageNumber: Int,
        val last: Boolean,
        val fromCache: Boolean
    )

}
