/*
 * Builds the search-result UI for folder history: tab lists of search scopes, a tab row, lists of
 * content hits and of AI conversation hits, and a snippet card. A hit's snippet and its highlight
 * offsets go to SearchMatchSnippetCard. For summary fields the card first rewrites the snippet
 * through formatSummaryPlainForDisplay and then moves the offsets onto the new text with
 * remapHighlightsToPlainSnippet. For all fields, buildHighlightedSnippet then colors the matched
 * spans. The list composables show a spinner while loading and a no-results message when empty.
 * Otherwise they show a lazy column keyed by fields of each hit or group.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHighlightResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.recorddetail.stripMarkdownForSearch
import com.example.dymestyandroid.ui.theme.color426bb8
import com.example.dymestyandroid.ui.theme.color7B7B7B
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/** 内容搜索类型 Tab 下划线宽度 */
private val ContentSearchTabIndicatorWidth = 24.dp

/** 内容搜索类型 Tab 项间距 */
private val ContentSearchTabItemSpacing = 20.dp

/**
 * Each pair holds a scope key and a string resource for its label. ContentSearchTypeTabRow
 * compares the key against the selected type and passes it back through onSelect.
 */
fun recordingHistorySearchTabs(): List<Pair<String, Int>> = listOf(
    "ALL" to R.string.file_search_scope_all,
    "FILENAME" to R.string.file_search_scope_title,
    "TRANSCRIPT" to R.string.file_search_scope_content,
    "SUMMARY" to R.string.file_search_scope_summary
)

/**
 * Same shape as the recording tabs, with two different keys for the translation-specific scopes.
 */
fun translationHistorySearchTabs(): List<Pair<String, Int>> = listOf(
    "ALL" to R.string.file_search_scope_all,
    "FILENAME" to R.string.file_search_scope_title,
    "TRANSLATED_TEXT" to R.string.translation_detail_segment_ai,
    "SUMMARY_CONTENT" to R.string.translation_detail_segment_summary
)

/**
 * Colors each highlight range with color426bb8 and appends the text between ranges unstyled. For
 * example, "hello world" with ranges (6,11) and (0,5) is sorted to (0,5),(6,11) and yields styled
 * "hello", plain " ", styled "world".
 */
fun buildHighlightedSnippet(
    snippet: String,
    highlights: List<UserContentSearchHighlightResp>?
): AnnotatedString {
    // An empty snippet returns at once, so no highlight offsets are ever checked against a
    // zero-length text.
    if (snippet.isEmpty()) return AnnotatedString("")
    val text = snippet
    val ranges = highlights.orEmpty().mapNotNull { h ->
        val s = h.start ?: return@mapNotNull null
        val e = h.end ?: return@mapNotNull null
        // A range is dropped if either bound is null, if it is empty or reversed, or if it starts
        // past the text. An end past the text is clamped, so (3,99) on a 10-char text becomes
        // (3,10).
        if (e <= s || s < 0 || s > text.length) null else s to e.coerceAtMost(text.length)
    }.sortedBy { it.first }
    // With no usable ranges the whole snippet is returned unstyled.
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        // The cursor marks how much of the text has been appended. Each range first appends the
        // gap up to its start, then appends the styled span, then moves the cursor to the span's
        // end.
        var cursor = 0
        ranges.forEach { (rawStart, rawEnd) ->
            val start = rawStart.coerceIn(cursor, text.length)
            val end = rawEnd.coerceIn(start, text.length)
            if (cursor < start) {
                append(text.substring(cursor, start))
            }
            withStyle(
                SpanStyle(
                    color = color426bb8,
                    fontWeight = FontWeight.Normal
                )
            ) {
                append(text.substring(start, end))
            }
            cursor = end
        }
        // Appends whatever text follows the last highlight.
        if (cursor < text.length) {
            append(text.substring(cursor))
        }
    }
}

/**
 * The field name is trimmed and lowercased before comparison, so " Summary_Content " matches. A
 * null field never matches.
 */
fun isSummarySearchField(field: String?): Boolean {
    val f = field?.trim()?.lowercase().orEmpty()
    return f == "summary" || f == "summarycontent" || f == "summary_content"
}

/** 摘要搜索片段：markdown 与转义换行还原为可读纯文本 */
fun formatSummaryPlainForDisplay(snippet: String): String {
    // An empty snippet is returned as is, without being passed to the helpers.
    if (snippet.isEmpty()) return snippet
    val unescaped = unescapeLiteralLineBreaks(snippet)
    return stripMarkdownForSearch(unescaped).trim()
}

/** 将原始 markdown 片段上的命中映射到展示用纯文本 */
fun remapHighlightsToPlainSnippet(
    rawSnippet: String,
    plainSnippet: String,
    highlights: List<UserContentSearchHighlightResp>?
): List<UserContentSearchHighlightResp> {
    // Offsets from the raw text cannot be reused on the display text, because the two strings
    // differ in length and content. Each raw highlight is therefore turned into its display-text
    // form and searched for in the plain snippet.
    if (plainSnippet.isEmpty() || rawSnippet.isEmpty()) {
        return emptyList()
    }
    val out = mutableListOf<UserContentSearchHighlightResp>()
    // Marks the plain-snippet characters already claimed by a highlight, so that two raw
    // highlights never map to overlapping plain ranges.
    val used = BooleanArray(plainSnippet.length)
    highlights.orEmpty().forEach { h ->
        val start = h.start ?: return@forEach
        val end = h.end ?: return@forEach
        if (end <= start || start < 0 || start > rawSnippet.length) return@forEach
        val safeEnd = end.coerceAtMost(rawSnippet.length)
        val rawFragment = rawSnippet.substring(start, safeEnd)
        // The raw fragment goes through the same unescape and strip steps as the whole snippet. If
        // stripping leaves nothing, the fragment is only unescaped. If even that is empty, the
        // highlight is skipped.
        val matchedPlain = stripMarkdownForSearch(unescapeLiteralLineBreaks(rawFragment))
            .ifEmpty { unescapeLiteralLineBreaks(rawFragment) }
        if (matchedPlain.isEmpty()) return@forEach
        // Scales the raw start to a plain position by relative offset. For example, start 100 in a
        // 200-char raw snippet, with a 150-char plain snippet, gives 100/200*150 = 75.
        val approxIndex = if (rawSnippet.isNotEmpty()) {
            ((start.toDouble() / rawSnippet.length) * plainSnippet.length)
                .toInt()
                .coerceIn(0, plainSnippet.length)
        } else {
            0
        }
        var searchFrom = approxIndex
        var index = plainSnippet.indexOf(matchedPlain, searchFrom)
        // If the fragment does not appear at or after the estimated position, the search restarts
        // from the beginning of the plain snippet.
        if (index < 0) {
            index = plainSnippet.indexOf(matchedPlain, 0)
        }
        // Takes the first occurrence that overlaps no claimed characters. An occurrence that
        // overlaps is skipped by searching again one character later. If no free occurrence
        // exists, the highlight is dropped.
        while (index >= 0) {
            val mapEnd = (index + matchedPlain.length).coerceAtMost(plainSnippet.length)
            val overlaps = (index until mapEnd).any { used[it] }
            if (!overlaps) {
                for (i in index until mapEnd) used[i] = true
                out.add(UserContentSearchHighlightResp(start = index, end = mapEnd))
                break
            }
            searchFrom = index + 1
            index = plainSnippet.indexOf(matchedPlain, searchFrom)
        }
    }
    // Results are built in input order, so they are sorted by start before being returned.
    return out.sortedBy { it.start ?: 0 }
}

/**
 * Horizontally scrollable tab row. A tab counts as selected when its key equals selectedType
 * ignoring case, so "all" selects the "ALL" tab.
 */
@Composable
fun ContentSearchTypeTabRow(
    tabs: List<Pair<String, Int>>,
    selectedType: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(ContentSearchTabItemSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEach { (type, labelRes) ->
            val selected = selectedType.equals(type, ignoreCase = true)
            Column(
                modifier = Modifier
                    .wrapContentWidth()
                    .noRippleClick(onClick = { onSelect(type) })
                    .padding(vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(labelRes),
                    // 未选择：7B7B7B；选择：426BB8
                    color = if (selected) color426bb8 else color7B7B7B,
                    fontSize = if (selected) 18.sp else 16.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                Spacer(Modifier.height(6.dp))
                // The indicator always takes 24 by 2 dp and is only transparent when unselected,
                // so every tab column keeps the same layout below its label.
                Box(
                    modifier = Modifier
                        .width(ContentSearchTabIndicatorWidth)
                        .height(2.dp)
                        .background(if (selected) color426bb8 else Color.Transparent)
                )
            }
        }
    }
}

/**
 * The loading state is checked before hits, so the spinner shows even when old hits are still
 * present.
 */
@Composable
fun ContentSearchHitsList(
    hits: List<UserContentSearchHitItemResp>,
    loading: Boolean,
    titleOnlyBody: Boolean,
    onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp) -> Unit,
    modifier: Modifier = Modifier,
    clearBottomTab: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    listState: LazyListState = rememberLazyListState(),
) {
    if (loading) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .fillMaxSize()
                .padding(contentPadding),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = color426bb8,
                trackColor = color426bb8.copy(alpha = 0.22f)
            )
        }
        return
    }
    if (hits.isEmpty()) {
        Text(
            text = stringResource(R.string.search_no_results),
            modifier = modifier
                .fillMaxWidth()
                .fillMaxSize()
                .padding(contentPadding)
                .padding(horizontal = 8.dp, vertical = 24.dp),
            color = textSecondary,
            fontSize = 14.sp
        )
        return
    }
    AppLazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.Top
    ) {
        // Keys join sourceType, recordId (0 when null) and operationId. Lazy-list keys must be
        // unique, so no two hits may share all three values.
        items(
            count = hits.size,
            key = { i ->
                val hit = hits[i]
                "${hit.sourceType.orEmpty()}_${hit.recordId ?: 0L}_${hit.operationId.orEmpty()}"
            }
        ) { i ->
            ContentSearchHitItem(
                hits,
                titleOnlyBody,
                { hit, match -> if (match != null) onHitClick(hit, match) }
            )(this, i)
        }
        // An optional extra last item renders BottomTabClearance below the final hit.
        if (clearBottomTab) {
            item(key = "bottom_tab_clearance") {
                BottomTabClearance()
            }
        }
    }
}

/**
 * The full-screen spinner is shown only while loading with no groups yet. Once groups exist, they
 * stay visible and further loading shows only through the loadingMore footer.
 */
@Composable
internal fun AiHistorySearchHitsList(
    groups: List<AiHistorySearchHitGroup>,
    loading: Boolean,
    loadingMore: Boolean = false,
    onHitClick: (AiConversationHistorySearchHitResp) -> Unit,
    onGroupTitleClick: (AiHistorySearchHitGroup) -> Unit = { group ->
        group.hits.firstOrNull()?.let(onHitClick)
    },
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
) {
    if (loading && groups.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = color426bb8,
                trackColor = color426bb8.copy(alpha = 0.22f)
            )
        }
        return
    }
    if (groups.isEmpty()) {
        Text(
            text = stringResource(R.string.search_no_results),
            modifier = modifier
                .fillMaxWidth()
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 24.dp),
            color = textSecondary,
            fontSize = 14.sp
        )
        return
    }
    // Read once per composition and used by the trailing spacer, so the last item can scroll above
    // the navigation bar with 20 dp to spare.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    AppLazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Groups are keyed by sourceType and conversationId, so these must be unique across
        // groups.
        items(
            count = groups.size,
            key = { i -> "${groups[i].sourceType}|${groups[i].conversationId}" }
        ) { i ->
            AiHistoryGroupItem(
                group = groups[i],
                onHitClick = onHitClick,
                onTitleClick = onGroupTitleClick
            )
        }
        if (loadingMore) {
            item(key = "ai_history_search_loading_more") {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
        // This spacer is always the last item, after the optional loading footer.
        item(key = "ai_history_search_bottom_spacer") {
            Spacer(modifier = Modifier.height(navigationBottom + 20.dp))
        }
    }
}

/**
 * Renders nothing when the snippet is null or empty, or when summary formatting leaves it empty.
 * Callers therefore cannot rely on a card being drawn for every match.
 */
@Composable
fun SearchMatchSnippetCard(
    match: UserContentSearchFieldMatchResp,
    modifier: Modifier = Modifier,
    title: String? = null,
    onClick: () -> Unit
) {
    val rawSnippet = match.snippet.orEmpty()
    if (rawSnippet.isEmpty()) return
    val isSummaryField = isSummarySearchField(match.field)
    val displaySnippet = if (isSummaryField) {
        formatSummaryPlainForDisplay(rawSnippet)
    } else {
        rawSnippet
    }
    if (displaySnippet.isEmpty()) return
    // Highlights from the server index into the raw snippet. Only summary fields change the text,
    // so only they need remapped offsets. Other fields pass the highlights through unchanged.
    val displayHighlights = if (isSummaryField) {
        remapHighlightsToPlainSnippet(rawSnippet, displaySnippet, match.highlights)
    } else {
        match.highlights
    }
    GlassCard(
        modifier = modifier.noRippleClick(onClick = onClick)
    ) {
        // A non-blank title stacks a two-line title above the snippet inside one padded column.
        // Without a title, the snippet alone carries the same padding.
        if (!title.isNullOrBlank()) {
            // Header：上下 12dp，左右 14dp；标题 15
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = buildHighlightedSnippet(displaySnippet, displayHighlights),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp
                )
            }
        } else {
            Text(
                text = buildHighlightedSnippet(displaySnippet, displayHighlights),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                color = textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/** Empty space below the last hit, as tall as the main screen's bottom tab bar. */
@Composable
private fun BottomTabClearance() {
    Spacer(modifier = Modifier.navigationBarsPadding().height(80.dp))
}

/** AI 历史命中扁平列表单项：有摘要的命中逐条显示为片段卡，否则仅显示可点击的会话标题卡。 */
@Composable
private fun AiHistoryGroupItem(
    group: AiHistorySearchHitGroup,
    onHitClick: (AiConversationHistorySearchHitResp) -> Unit,
    onTitleClick: (AiHistorySearchHitGroup) -> Unit,
) {
    // A blank or empty title falls back to the localized untitled string, and every card in
    // the row shows this label.
    val conversationTitle = group.title.ifBlank { stringResource(R.string.assistant_conversation_untitled) }
    // Hit order is kept. For example, hits with snippets "a", null and "  " leave only the "a"
    // hit.
    val ordered = group.hits.filter { !it.snippet.isNullOrBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageContentHorizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty hits list also falls through to the title card.
        if (ordered.isNotEmpty()) {
            ordered.forEach { hitRow ->
                val syntheticMatch = UserContentSearchFieldMatchResp(
                    field = "summary",
                    snippet = hitRow.snippet,
                    highlights = hitRow.highlights?.map {
                        // Offsets are copied unchanged, so they stay relative to the same
                        // snippet, and null highlights stay null.
                        UserContentSearchHighlightResp(start = it.start, end = it.end)
                    },
                )
                // The click lambda is remembered by callback and hit, so it is rebuilt only
                // when either one changes.
                SearchMatchSnippetCard(
                    match = syntheticMatch,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    title = conversationTitle,
                    onClick = remember(onHitClick, hitRow) { { onHitClick(hitRow) } },
                )
            }
        } else {
            // The card is clickable without a ripple. Its lambda is remembered by callback and
            // group.
            GlassCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .noRippleClick(
                        onClick = remember(onTitleClick, group) { { onTitleClick(group) } },
                    ),
            ) {
                // Long titles are cut at two lines and end with an ellipsis.
                Text(
                    text = conversationTitle,
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                )
            }
        }
    }
}
