/*
 * Runs content search over the user's history and turns its hits into navigation. A trimmed
 * keyword and a folder scope become one single-page request to the search service, and the result
 * comes back as a HistoryContentSearchOutcome. The folder scope comes either from a
 * translation-page folder id or from paging the folder list to match a name or group code. Both
 * paths yield null, 0 for the default folder, or a positive server id. When a hit is clicked, it
 * is matched back to a translation history item or a recording entity. Navigation passes through
 * RecordingsNavGuard, which is released here only when navigation fails.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.api.UserContentSearchReq
import com.example.dymestyandroid.api.UserFolderListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.recorder.RecordingSessionGate
import java.util.Locale
import java.util.concurrent.CancellationException
import timber.log.Timber

/** 关键词变化后多久再发起检索（毫秒） */
const val HISTORY_CONTENT_SEARCH_DEBOUNCE_MS = 200L

/** 短关键词（≤2 字符）时的片段半径与每页条数 */
private const val HISTORY_CONTENT_SEARCH_SHORT_KW_SNIPPET_RADIUS = 40
/**
 * Keywords of one or two characters get a smaller page than longer ones: 10 instead of 20.
 */
private const val HISTORY_CONTENT_SEARCH_SHORT_KW_PAGE_SIZE = 10
private const val HISTORY_CONTENT_SEARCH_DEFAULT_PAGE_SIZE = 20

/**
 * 将翻译页 folderId 映射为检索请求的 folderId：`-2` 与其他负值映射为 `null`，规范默认文件夹映射为 `0`。
 */
fun historySearchFolderIdForTranslationScope(
    translationFolderId: Long,
    canonicalDefaultFolderServerId: Long?
): Long? =
    when {
        // Every negative id ends as null, -2 explicitly and the rest through else. With
        // canonicalDefaultFolderServerId = 17: 17 gives 0, 5 gives 5 and -1 gives null.
        translationFolderId == -2L -> null
        canonicalDefaultFolderServerId != null && translationFolderId == canonicalDefaultFolderServerId -> 0L
        translationFolderId >= 0L -> translationFolderId
        else -> null
    }

/**
 * Pages through the folder list, up to 50 pages of 50 rows, to find the folder by group code or
 * name. It returns 0 for the default folder, a positive server id on a hit, and null on a miss, a
 * failed call or a match with a non-positive id.
 */
internal suspend fun resolveRecordingHistorySearchFolderId(
    service: Service,
    folderName: String,
    localGroupCode: String?,
): Long? {
    // Compares the untrimmed name, so " Default " is not caught here; it is caught later by the
    // trimmed comparison against default rows.
    if (folderName.equals("Default", ignoreCase = true)) return 0L
    val code = localGroupCode?.trim()?.takeIf { it.isNotBlank() }
    val name = folderName.trim()
    // With neither a code nor a name there is nothing to match, so no request is made.
    if (code == null && name.isBlank()) return null
    val startedAt = System.currentTimeMillis()
    val pageSize = 50
    val maxPages = 50
    var page = 1
    while (page <= maxPages) {
        // Cancellation is rethrown. Any other exception or null data stops the whole lookup with
        // null instead of skipping that page.
        val pageResp = runCatching {
            handle(
                service.listFolders(
                    UserFolderListReq(
                        pageNum = page,
                        pageSize = pageSize,
                    ),
                ),
            ).data
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (pageResp == null) {
            Timber.tag(HISTORY_SEARCH_LOG_TAG).w(
                "%s",
                "folderId resolve aborted page=$page name=$name code=$code elapsedMs=${System.currentTimeMillis() - startedAt}",
            )
            return null
        }
        for (row in pageResp.content) {
            // A row counts as the default folder if either its name or its code is "Default".
            val isDefaultRow = row.groupName.equals("Default", ignoreCase = true) ||
                row.groupCode.equals("Default", ignoreCase = true)
            // The first default row found returns 0. This only happens when the trimmed name is
            // "Default" and the untrimmed check above did not match.
            if (name.equals("Default", ignoreCase = true) && isDefaultRow) {
                Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
                    "%s",
                    "folderId resolve hit default pages=$page elapsedMs=${System.currentTimeMillis() - startedAt}",
                )
                return 0L
            }
            // Within one row, a code match wins over a name match. Across rows, the first row
            // matching either one wins, so a name hit on an earlier row beats a code hit further
            // on.
            if (code != null && row.groupCode.equals(code, ignoreCase = true)) {
                // A default row maps to 0. Ids of 0 or below give null, so the search is not
                // scoped to an invalid folder.
                val folderId = if (isDefaultRow) 0L else row.id.takeIf { it > 0L }
                Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
                    "%s",
                    "folderId resolve hit by code pages=$page folderId=$folderId elapsedMs=${System.currentTimeMillis() - startedAt}",
                )
                return folderId
            }
            if (row.groupName.equals(name, ignoreCase = true)) {
                val folderId = if (isDefaultRow) 0L else row.id.takeIf { it > 0L }
                Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
                    "%s",
                    "folderId resolve hit by name pages=$page folderId=$folderId elapsedMs=${System.currentTimeMillis() - startedAt}",
                )
                return folderId
            }
        }
        // Stops after the last page or an empty page. If all 50 pages are used, page reads 51 in
        // the miss log.
        if (pageResp.last || pageResp.content.isEmpty()) break
        page++
    }
    Timber.tag(HISTORY_SEARCH_LOG_TAG).w(
        "%s",
        "folderId resolve miss pages=$page name=$name code=$code elapsedMs=${System.currentTimeMillis() - startedAt}",
    )
    return null
}

/**
 * Snippet radius used for keywords longer than two characters; shorter ones use 40.
 */
const val HISTORY_CONTENT_SEARCH_SNIPPET_RADIUS = 60

/** 单条 hit 在界面上最多展示的 match 行数 */
const val HISTORY_CONTENT_SEARCH_MAX_MATCHES_PER_HIT = 5

/** 关键词 trim 后最多发往检索服务字符数 */
const val HISTORY_CONTENT_SEARCH_MAX_KEYWORD_LEN = 128

/** 统一检索请求日志（Timber 标签） */
private const val HISTORY_SEARCH_LOG_TAG = "HistorySearch"

/**
 * 按单条命中的 match 数量截断（不改变 totalElements 等分页语义）。
 *
 * @param maxMatchesPerHit 每条 hit 最多保留的匹配条数；`<=0` 时不截断
 */
fun trimHistorySearchHitsForUi(
    hits: List<UserContentSearchHitItemResp>,
    maxMatchesPerHit: Int = HISTORY_CONTENT_SEARCH_MAX_MATCHES_PER_HIT,
): List<UserContentSearchHitItemResp> {
    // Returns the same list unchanged when there is nothing to trim, for example a cap of 0 or
    // below.
    if (hits.isEmpty() || maxMatchesPerHit <= 0) return hits
    return hits.map { hit ->
        val matches = hit.matches
        // A hit keeps its object when matches is null or within the cap. With 7 matches and a cap
        // of 5, a copy keeps the first 5.
        if (matches == null || matches.size <= maxMatchesPerHit) hit
        else hit.copy(matches = matches.take(maxMatchesPerHit))
    }
}

internal suspend fun runHistoryContentSearch(
    service: Service,
    module: String,
    searchType: String,
    keywordTrimmed: String,
    folderId: Long?,
): HistoryContentSearchOutcome {
    // An empty keyword counts as a completed search with no hits, and no request is sent. The
    // caller must pass a trimmed keyword; length is not limited here.
    if (keywordTrimmed.isEmpty()) {
        return HistoryContentSearchOutcome(hits = emptyList(), errorMessage = null, succeeded = true)
    }
    // Locale.US keeps the uppercasing independent of the device locale, for example Turkish dotted
    // i.
    val normalizedType = searchType.uppercase(Locale.US)
    // Length is counted in UTF-16 chars: "ab" gets radius 40 and page size 10, while "abc" gets 60
    // and 20.
    val isShortKeyword = keywordTrimmed.length <= 2
    val body =
        UserContentSearchReq(
            module = module,
            searchType = normalizedType,
            keyword = keywordTrimmed,
            snippetRadius =
                if (isShortKeyword) HISTORY_CONTENT_SEARCH_SHORT_KW_SNIPPET_RADIUS
                else HISTORY_CONTENT_SEARCH_SNIPPET_RADIUS,
            folderId = folderId,
            pageNum = 1,
            pageSize =
                if (isShortKeyword) HISTORY_CONTENT_SEARCH_SHORT_KW_PAGE_SIZE
                else HISTORY_CONTENT_SEARCH_DEFAULT_PAGE_SIZE,
        )
    // Only the first 64 characters of the keyword go into this log line.
    Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
        "%s",
        "call start module=$module searchType=$normalizedType keywordLen=${keywordTrimmed.length} folderId=$folderId snippetRadius=${body.snippetRadius} pageSize=${body.pageSize} keyword=${keywordTrimmed.take(64)}",
    )
    val t0 = System.currentTimeMillis()
    // Cancellation is rethrown so the calling coroutine still cancels. Any other exception becomes
    // a null response and takes the failure path.
    val resp = try {
        handle(service.historySearch(body))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    val elapsed = System.currentTimeMillis() - t0
    // Success also needs code 200. A 200 with null data still counts as a completed search with no
    // hits.
    if (resp != null && resp.code == 200) {
        val page = resp.data
        val hits = page?.content ?: emptyList()
        // Local helpers that add up match counts and snippet lengths, used only for the log line.
        fun matchCountOf(hit: UserContentSearchHitItemResp): Int = (hit.matches ?: emptyList()).size
        fun snippetCharsOf(hit: UserContentSearchHitItemResp): Int =
            (hit.matches ?: emptyList()).sumOf { m -> (m.snippet ?: "").length }
        val matchCount = hits.sumOf(::matchCountOf)
        val snippetChars = hits.sumOf(::snippetCharsOf)
        Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
            "%s",
            "call ok clientMs=$elapsed code=${resp.code} hits=${hits.size} matches=$matchCount snippetChars=$snippetChars totalElements=${page?.totalElements} message=${resp.message}",
        )
        // Writes every hit and match to the log before returning.
        logHistorySearchHitsForCopy(hits, keywordTrimmed)
        return HistoryContentSearchOutcome(
            hits = hits,
            errorMessage = null,
            succeeded = true,
        )
    }
    Timber.tag(HISTORY_SEARCH_LOG_TAG).w(
        "%s",
        "call fail clientMs=$elapsed code=${resp?.code} message=${resp?.message}",
    )
    // succeeded = false lets the caller tell a failure apart from an empty result.
    // errorMessage is set only when the server message is not blank.
    return HistoryContentSearchOutcome(
        hits = emptyList(),
        errorMessage = resp?.message?.takeIf { it.isNotBlank() },
        succeeded = false,
    )
}

/** 转义控制字符，便于单行 logcat 复制（尽量保持“原始内容”可读） */
private fun escapeForHistorySearchLog(text: String, maxLen: Int = 2000): String {
    // Backslashes are escaped first so the escapes added next are not doubled. For example, "a",
    // newline, "b" becomes a\nb on one line.
    val escaped =
        text
            .replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
    if (escaped.length <= maxLen) return escaped
    // The cap applies to the escaped text, but totalLen reports the length of the original text.
    return escaped.take(maxLen) + "…(totalLen=${text.length})"
}

/** 将本轮检索结果逐条写入 Timber，便于从 logcat 复制 */
internal fun logHistorySearchHitsForCopy(
    hits: List<UserContentSearchHitItemResp>,
    keyword: String,
) {
    // The keyword is capped at 128 characters in the dump header.
    Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
        "%s",
        "----- search result dump begin keyword=${escapeForHistorySearchLog(keyword, 128)} hits=${hits.size} -----",
    )
    hits.forEachIndexed { hi, hit ->
        val matches = hit.matches ?: emptyList()
        val title = escapeForHistorySearchLog(hit.title ?: "", maxLen = 200)
        Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
            "%s",
            "hit[$hi] recordId=${hit.recordId} operationId=${hit.operationId} title=$title matches=${matches.size}",
        )
        matches.forEachIndexed { mi, m ->
            val snip = m.snippet ?: ""
            val hl = (m.highlights ?: emptyList()).joinToString(",") { h -> "${h.start}-${h.end}" }
            Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
                "%s",
                "hit[$hi].match[$mi] field=${m.field} highlights=[$hl] snippetLen=${snip.length} snippet=${escapeForHistorySearchLog(snip)}",
            )
            // For summary fields, the snippet is also logged as plain text, with highlight ranges
            // remapped onto that plain text.
            if (isSummarySearchField(m.field) && snip.isNotEmpty()) {
                val plain = formatSummaryPlainForDisplay(snip)
                val ph = remapHighlightsToPlainSnippet(snip, plain, m.highlights)
                val phs = ph.joinToString(",") { h -> "${h.start}-${h.end}" }
                Timber.tag(HISTORY_SEARCH_LOG_TAG).i(
                    "%s",
                    "hit[$hi].match[$mi] summaryPlainLen=${plain.length} plainHighlights=[$phs] plain=${escapeForHistorySearchLog(plain)}",
                )
            }
        }
    }
    Timber.tag(HISTORY_SEARCH_LOG_TAG).i("----- search result dump end -----")
}

/** 按 operationId（未命中则 recordId）从列表中解析翻译历史项 */
internal fun resolveTranslationHistoryFromSearchHit(
    hit: UserContentSearchHitItemResp,
    items: List<TranslationHistoryItemDto>,
): TranslationHistoryItemDto? {
    // Matches by operationId first and skips items whose operationId is blank. If that fails, it
    // compares recordId with the item id.
    val opId = hit.operationId?.trim().orEmpty()
    if (opId.isNotEmpty()) {
        items.firstOrNull { !it.operationId.isNullOrBlank() && it.operationId == opId }?.let { return it }
    }
    hit.recordId?.let { rid ->
        items.firstOrNull { it.id == rid }?.let { return it }
    }
    return null
}

internal suspend fun resolveRecordingEntityForSearchHit(
    hit: UserContentSearchHitItemResp,
    items: List<RecordingEntity>,
    uid: Int,
    repo: RecordingRepository,
): RecordingEntity? {
    // Lookup order: repository by operationId, then the list by operationId, then the list by id,
    // then the repository by id. A null or non-positive recordId ends the lookup once the
    // operationId has missed.
    val opId = hit.operationId?.trim().orEmpty()
    if (opId.isNotEmpty()) {
        repo.findByOperationId(uid, opId)?.let { return it }
        items.firstOrNull { !it.operationId.isNullOrBlank() && it.operationId == opId }?.let { return it }
    }
    val rid = hit.recordId ?: return null
    if (rid <= 0L) return null
    items.firstOrNull { it.id == rid }?.let { return it }
    return repo.getById(rid)
}

/**
 * 检索命中点击后的统一落地导航：
 * - `translation_history` -> 翻译历史页
 * - `audio_record` -> 录音详情页
 * - 其他含 `translation` 的类型 -> 翻译历史页
 * - 其他未知类型 -> 录音详情页
 */
internal fun navigateFromContentSearchHit(
    context: Context,
    navController: NavHostController,
    hit: UserContentSearchHitItemResp,
    searchIntent: SearchHitLaunchIntent? = null,
): Boolean {
    // A hit with no recordId returns before the guard is entered, so nothing has to be released.
    val recordId = hit.recordId ?: return false
    // When the guard refuses entry, no navigation is attempted.
    if (!RecordingsNavGuard.enter()) return false
    val normalizedSourceType = hit.sourceType
        ?.trim()
        ?.lowercase(Locale.ROOT)
    // Exact source types are checked before the substring test. For example, "Translation_Record"
    // opens history, while null or "" opens the detail page.
    val ok = when {
        normalizedSourceType == "translation_history" ->
            RecordingSessionGate.tryNavigateToRecordHistory(context, navController, recordId, "0")
        normalizedSourceType == "audio_record" ->
            RecordingSessionGate.tryNavigateToRecordDetail(context, navController, recordId, searchIntent)
        hit.sourceType?.contains("translation", ignoreCase = true) == true ->
            RecordingSessionGate.tryNavigateToRecordHistory(context, navController, recordId, "0")
        else ->
            RecordingSessionGate.tryNavigateToRecordDetail(context, navController, recordId, searchIntent)
    }
    // The guard is released only when navigation fails; on success it stays entered here.
    if (!ok) RecordingsNavGuard.leave()
    return ok
}

/**
 * 检索命中打开翻译历史：优先按列表解析（duration 用于 startTime）；未命中列表时仍按 [recordId] 导航。
 */
internal fun openTranslationHistoryFromSearchHit(
    context: Context,
    navController: NavHostController,
    hit: UserContentSearchHitItemResp,
    items: List<TranslationHistoryItemDto>,
): Boolean {
    resolveTranslationHistoryFromSearchHit(hit, items)?.let { target ->
        val durationMs = target.duration?.coerceAtLeast(0)?.times(1000L) ?: 0L
        val startTime = if ((target.duration ?: 0) > 0) formatDurationCompact(durationMs) else "0"
        return guardedNavigateToRecordHistory(context, navController, target.id, startTime)
    }
    // When the list has no match, this falls back to the generic route without a searchIntent.
    return navigateFromContentSearchHit(context, navController, hit)
}
