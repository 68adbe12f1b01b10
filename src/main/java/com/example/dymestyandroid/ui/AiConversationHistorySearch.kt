/*
 * Runs paged keyword searches over AI conversation history and shapes the results for display.
 * runAiConversationHistorySearch checks the keyword, builds the request and folds every result
 * into an outcome instead of throwing, except cancellation. Later pages are appended with
 * mergeAiHistorySearchHits, then groupAiHistorySearchHits buckets the flat list by conversation.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.AiConversationHistorySearchReq
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import timber.log.Timber
import java.util.concurrent.CancellationException

/** 「全部」标签：不传 **`sourceType`** 表示全类型检索。 */
const val AI_HISTORY_SEARCH_TAB_ALL = "ALL"

const val AI_HISTORY_SEARCH_PAGE_SIZE = 20

/**
 * The limit counts Unicode code points, not UTF-16 chars, so an emoji counts once.
 */
const val AI_HISTORY_SEARCH_MAX_KEYWORD_CODE_POINTS = 100

const val AI_HISTORY_SEARCH_DEBOUNCE_MS = 200L

private const val AI_HISTORY_SEARCH_LOG_TAG = "AiHistorySearch"

/** 检索结果摘要片段的半径。 */
const val AI_HISTORY_SEARCH_SNIPPET_RADIUS = 60

/** 命中去重键：来源类型 | 会话 id | 消息 id。 */
fun aiHistorySearchHitKey(hit: AiConversationHistorySearchHitResp): String =
    "${hit.sourceType.orEmpty()}|${hit.conversationId.orEmpty()}|${hit.messageId ?: 0L}"

/** 按「来源类型 | 会话 id」分组，保持首次出现的顺序。 */
internal fun groupAiHistorySearchHits(hits: List<AiConversationHistorySearchHitResp>): List<AiHistorySearchHitGroup> {
    if (hits.isEmpty()) return emptyList()
    val order = ArrayList<String>()
    val buckets = LinkedHashMap<String, MutableList<AiConversationHistorySearchHitResp>>()
    for (hit in hits) {
        // The grouping key omits the message id, so all hits from one conversation of one source
        // type share a group; null fields become empty strings.
        val key = "${hit.sourceType.orEmpty()}|${hit.conversationId.orEmpty()}"
        if (!buckets.containsKey(key)) {
            order.add(key)
            buckets[key] = ArrayList()
        }
        buckets[key]!!.add(hit)
    }
    return order.map { key ->
        val items = buckets[key].orEmpty()
        // Each bucket gets its first hit as soon as it is created, so first() cannot fail; the
        // group's title and chat type come from that earliest hit.
        val first = items.first()
        AiHistorySearchHitGroup(
            first.sourceType.orEmpty(),
            first.conversationId.orEmpty(),
            first.chatType,
            first.title.orEmpty(),
            items,
        )
    }
}

internal suspend fun runAiConversationHistorySearch(
    service: Service,
    keywordTrimmed: String,
    sourceTypeTab: String,
    pageNum: Int = 1,
    pageSize: Int = AI_HISTORY_SEARCH_PAGE_SIZE,
): AiConversationHistorySearchOutcome {
    // An empty keyword returns an empty last page without sending a request.
    if (keywordTrimmed.isEmpty()) {
        return AiConversationHistorySearchOutcome(
            hits = emptyList(),
            pageNumber = 1,
            last = true,
            totalElements = 0L,
            errorMessage = null,
            errorCode = null,
            succeeded = true,
        )
    }
    val cpLen = keywordTrimmed.codePointCount(0, keywordTrimmed.length)
    // An over-long keyword also skips the request; the outcome carries code 501, no message and
    // succeeded false.
    if (cpLen > AI_HISTORY_SEARCH_MAX_KEYWORD_CODE_POINTS) {
        return AiConversationHistorySearchOutcome(
            hits = emptyList(),
            pageNumber = pageNum,
            last = true,
            totalElements = 0L,
            errorMessage = null,
            errorCode = 501,
            succeeded = false,
        )
    }
    // A blank tab or ALL in any letter case becomes null, so no sourceType is sent; any other
    // trimmed token is sent as is.
    val st = sourceTypeTab.trim().takeIf { token ->
        token.isNotEmpty() && !token.equals(AI_HISTORY_SEARCH_TAB_ALL, ignoreCase = true)
    }
    // The page number is raised to at least 1 and the page size is clamped to 1..100, so 0 becomes
    // 1 and 500 becomes 100.
    val req = AiConversationHistorySearchReq(
        keywordTrimmed,
        st,
        null,
        pageNum.coerceAtLeast(1),
        pageSize.coerceIn(1, 100),
        false,
        AI_HISTORY_SEARCH_SNIPPET_RADIUS,
    )
    Timber.tag(AI_HISTORY_SEARCH_LOG_TAG).i(
        "call start keywordLen=%s sourceType=%s pageNum=%s pageSize=%s keyword=%s",
        cpLen,
        st,
        req.pageNum,
        req.pageSize,
        keywordTrimmed.take(64),
    )
    val t0 = System.currentTimeMillis()
    val resp = try {
        service.aiHistoryConversationsSearch(req).handle()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    val clientMs = System.currentTimeMillis() - t0
    // A null response or any code other than 200 yields an empty last page, with the non-blank
    // server message as the banner and the response code as bannerCode.
    return if (resp == null || resp.code != 200) {
        Timber.tag(AI_HISTORY_SEARCH_LOG_TAG).w(
            "call fail clientMs=%s code=%s message=%s",
            clientMs,
            resp?.code,
            resp?.message,
        )
        AiConversationHistorySearchOutcome(
            hits = emptyList(),
            pageNumber = pageNum,
            last = true,
            totalElements = 0L,
            errorMessage = resp?.message?.takeIf { it.isNotBlank() },
            errorCode = resp?.code,
            succeeded = false,
        )
    } else {
        val data = resp.data
        val content = data?.content.orEmpty()
        Timber.tag(AI_HISTORY_SEARCH_LOG_TAG).i(
            "call ok clientMs=%s hits=%s total=%s page=%s last=%s",
            clientMs,
            content.size,
            data?.totalElements,
            data?.pageNumber,
            data?.last,
        )
        AiConversationHistorySearchOutcome(
            hits = content,
            pageNumber = data?.pageNumber?.toInt() ?: pageNum,
            last = data?.last == true || content.isEmpty(),
            totalElements = data?.totalElements ?: content.size.toLong(),
            errorMessage = null,
            errorCode = null,
            succeeded = true,
        )
    }
}

/** 追加下一页命中，按 [aiHistorySearchHitKey] 去重并保持原有顺序。 */
fun mergeAiHistorySearchHits(
    existing: List<AiConversationHistorySearchHitResp>,
    incoming: List<AiConversationHistorySearchHitResp>,
): List<AiConversationHistorySearchHitResp> {
    if (incoming.isEmpty()) return existing
    if (existing.isEmpty()) return incoming
    val seen = existing.mapTo(HashSet()) { aiHistorySearchHitKey(it) }
    val merged = existing.toMutableList()
    for (hit in incoming) {
        // The seen set starts with the existing keys and grows as hits are added, so duplicates
        // inside incoming are dropped too; hits without a messageId all key as 0.
        if (seen.add(aiHistorySearchHitKey(hit))) {
            merged.add(hit)
        }
    }
    return merged
}
