/*
 * Provides a local search screen over one recording's transcript segments and its summary, opened
 * on top of that recording's detail destination. It finds the detail back stack entry, reads
 * segments and summary from the view model obtained for that entry, and runs the trimmed keyword
 * through searchRecordDetail. The hits are filtered by the selected tab, paged in steps of
 * SEARCH_PAGE_SIZE as the list scrolls to its end, and shown either flat or grouped under section
 * headers. Tapping a hit writes an encoded selection into the detail entry's saved state and pops
 * back to it; the close button pops without writing one.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.navigation.encodeRecordDetailSearchSelection
import com.example.dymestyandroid.navigation.toSelection
import com.example.dymestyandroid.ui.ContentSearchTypeTabRow
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.AppScaffold
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.PageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.PageContentTopSpacing
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.recordDetailViewModel
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import java.util.Locale

/**
 * Number of results revealed per page; the visible count starts here and grows by this much each
 * time the list is scrolled to its end.
 */
private const val SEARCH_PAGE_SIZE = 20

/**
 * Longest keyword kept; longer input is cut to this length in the search bar callback.
 */
private const val SEARCH_MAX_LEN = 128

/**
 * Builds the LazyColumn key for a hit, and Compose requires keys to be unique within one list.
 * Content keys include the segment index because equal ranges can occur in different segments: a
 * hit in segment 3 at 5..8 gives "c_3_5_8". The summary is a single field, so its range alone is
 * enough, for example "s_5_8".
 */
private fun recordDetailSearchHitKey(hit: RecordDetailSearchHit): String = when (hit.field) {
    RecordDetailSearchField.Content ->
        "c_${hit.segmentIndex}_${hit.rangeInField.first}_${hit.rangeInField.last}"
    RecordDetailSearchField.Summary ->
        "s_${hit.rangeInField.first}_${hit.rangeInField.last}"
}

/**
 * Each pair is a tab key and its label resource. The keys are the values stored in selectedType
 * and matched by the when block that filters hits, so they must keep the same spelling.
 */
private fun recordDetailSearchTabs(): List<Pair<String, Int>> = listOf(
    "ALL" to R.string.file_search_scope_all,
    "TRANSCRIPT" to R.string.file_search_scope_content,
    "SUMMARY" to R.string.file_search_scope_summary
)

/**
 * 录音详情内搜索：正文识别分段 + [含 summary] AI 分析，仅本地。
 */
@Composable
fun RecordDetailSearchScreen(
    navController: NavHostController,
    recordId: Long
) {
    val context = LocalContext.current
    // getBackStackEntry throws when no entry with that route is on the back stack, and runCatching
    // turns that into null. The lookup is remembered per recordId, so it runs again only when the
    // id changes.
    val entry = remember(recordId) {
        runCatching { navController.getBackStackEntry("recordDetail/$recordId") }.getOrNull()
    }
    if (entry == null) {
        // Without the detail entry there is nothing to search or return a selection to. The effect
        // pops once instead of on every recomposition, and the return keeps the rest of the screen
        // from composing.
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }
    // The view model is requested with the detail screen's entry, not with this screen's own
    // entry.
    val viewModel = recordDetailViewModel(entry)
    val uiState by viewModel.uiState.collectAsState()
    val segments = uiState.transcribeSegments
    val summary = uiState.recordSummary
    var keyword by remember { mutableStateOf("") }
    var selectedType by remember { mutableStateOf("ALL") }
    // Recomputed only when segments, summary or keyword change. The keyword is trimmed first, so
    // "abc " and "abc" search the same text.
    val hits = remember(segments, summary, keyword) {
        searchRecordDetail(segments, summary, keyword.trim())
    }
    val filtered = remember(hits, selectedType) {
        // Uppercasing with Locale.ROOT makes the match against the tab keys independent of case
        // and device locale; any other key falls through to all hits.
        when (selectedType.uppercase(Locale.ROOT)) {
            "TRANSCRIPT" -> hits.filter { it.field == RecordDetailSearchField.Content }
            "SUMMARY" -> hits.filter { it.field == RecordDetailSearchField.Summary }
            else -> hits
        }
    }
    // A keyword made only of spaces counts as empty, so the blank area is shown instead of a "no
    // results" message.
    val showSearchResultsPlaceholder = keyword.trim().isNotEmpty()
    val allTab = selectedType.equals("ALL", ignoreCase = true)
    // Keyed on keyword and tab, so typing or switching tabs resets paging to the first 20 results.
    var visibleResultCount by remember(keyword, selectedType) { mutableIntStateOf(SEARCH_PAGE_SIZE) }
    // displayList is always a prefix of filtered. With 45 hits it holds 20, then 40, then 45 as
    // more pages load.
    val displayList = remember(filtered, visibleResultCount) { filtered.take(visibleResultCount) }
    AppScaffold(
        containerColor = Color.Transparent
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(PageContentTopSpacing))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PageContentHorizontalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SearchBar(
                    value = keyword,
                    onValueChange = {
                        if (it.length > SEARCH_MAX_LEN) {
                            // The toast appears on every edit that goes over the limit, including
                            // a paste, and the text is then cut to the first 128 characters.
                            ToastUtils.showShort(context, R.string.search_keyword_too_long)
                            keyword = it.take(SEARCH_MAX_LEN)
                        } else {
                            keyword = it
                        }
                    },
                    placeholder = stringResource(R.string.common_search),
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(12.dp))
                GlassCapsule(
                    modifier = with(UiUtil) {
                        Modifier
                            .height(40.dp)
                            .noRippleClick { navController.popBackStack() }
                    },
                    cornerRadius = 40.dp,
                ) { ChatCloseIcon() }
            }
            ContentSearchTypeTabRow(
                tabs = recordDetailSearchTabs(),
                selectedType = selectedType,
                onSelect = { selectedType = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PageContentHorizontalPadding)
            )
            // A smaller gap is used when results or the "no results" text follow the tabs.
            Spacer(modifier = Modifier.height(if (showSearchResultsPlaceholder) 4.dp else 12.dp))
            when {
                !showSearchResultsPlaceholder -> {
                    // The weighted empty box keeps the column layout the same height as when a
                    // list is present.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
                filtered.isEmpty() -> {
                    Text(
                        text = stringResource(R.string.search_no_results),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 24.dp),
                        color = TextSecondary,
                        fontSize = 14.sp
                    )
                }
                else -> {
                    val listState = rememberLazyListState()
                    // Remembered per entry and navController so every item gets the same lambda
                    // instance across recompositions. The selection is stored on the detail
                    // entry's savedStateHandle before popping, so it is already there when that
                    // entry is back on top.
                    val onHitClick: (RecordDetailSearchHit) -> Unit = remember(entry, navController) {
                        { hit ->
                            val sel = hit.toSelection()
                            entry.savedStateHandle["record_detail_search_selection"] =
                                encodeRecordDetailSearchSelection(sel)
                            navController.popBackStack()
                        }
                    }
                    // The effect restarts whenever the loaded or total count changes, so the check
                    // runs again against the new item count after each page.
                    LaunchedEffect(listState, displayList.size, filtered.size) {
                        // 滚动到列表末尾时再加载一页结果
                        snapshotFlow {
                            // With no visible items the index is -1. The end counts as reached
                            // when the last visible index is the final item, and headers are
                            // included in totalItemsCount.
                            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                            lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 1
                        }.collect { reachedEnd ->
                            if (reachedEnd && visibleResultCount < filtered.size) {
                                // minOf caps the count at the total, so the last page may be
                                // shorter: 40 + 20 with 45 hits gives 45.
                                visibleResultCount = minOf(visibleResultCount + SEARCH_PAGE_SIZE, filtered.size)
                            }
                        }
                    }
                    WithVerticalScrollbar(
                        listState = listState,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        AppLazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = PageContentHorizontalPadding),
                            verticalArrangement = Arrangement.Top
                        ) {
                            // A single-field tab already holds only one kind of hit, so no section
                            // headers are needed.
                            if (!allTab) {
                                items(
                                    displayList,
                                    key = { hit -> recordDetailSearchHitKey(hit) }
                                ) { hit ->
                                    RecordDetailSearchHitItem(
                                        hit = hit,
                                        onClick = onHitClick
                                    )
                                }
                            } else {
                                // The split is applied to the paged prefix, so a section appears
                                // only once some of its hits fall within the loaded count.
                                val content = displayList.filter { it.field == RecordDetailSearchField.Content }
                                val summary = displayList.filter { it.field == RecordDetailSearchField.Summary }
                                if (content.isNotEmpty()) {
                                    // Header keys are fixed strings that cannot clash with hit
                                    // keys, which always begin with "c_" or "s_".
                                    item(key = "header_content") {
                                        RecordDetailSearchSectionHeader(R.string.record_detail_search_section_content)
                                    }
                                    items(
                                        content,
                                        key = { hit -> recordDetailSearchHitKey(hit) }
                                    ) { hit ->
                                        RecordDetailSearchHitItem(
                                            hit = hit,
                                            onClick = onHitClick
                                        )
                                    }
                                }
                                // The summary section is placed after the content section, and
                                // each section shows its header only when it has at least one
                                // loaded hit.
                                if (summary.isNotEmpty()) {
                                    item(key = "header_summary") {
                                        RecordDetailSearchSectionHeader(R.string.record_detail_search_section_summary)
                                    }
                                    items(
                                        summary,
                                        key = { hit -> recordDetailSearchHitKey(hit) }
                                    ) { hit ->
                                        RecordDetailSearchHitItem(
                                            hit = hit,
                                            onClick = onHitClick
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a section title for the All tab in the secondary text colour, with horizontal padding of 4
 * dp so it sits close to the list edge.
 */
@Composable
private fun RecordDetailSearchSectionHeader(titleRes: Int) {
    Text(
        text = stringResource(titleRes),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        color = TextSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal
    )
}

/** One hit of the in-page search: its snippet with the keyword highlighted; a tap reports the hit. */
@Composable
private fun RecordDetailSearchHitItem(
    hit: RecordDetailSearchHit,
    onClick: (RecordDetailSearchHit) -> Unit,
) {
    RecordDetailSearchSnippetCard(
        snippet = hit.snippet,
        highlightRange = hit.snippetHighlightRange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        markdown = hit.field == RecordDetailSearchField.Summary,
        onClick = { onClick(hit) },
    )
}

/** The close mark of the search page's round glass button. */
@Composable
private fun BoxScope.ChatCloseIcon() {
    Icon(
        painter = painterResource(R.drawable.close1),
        contentDescription = stringResource(R.string.common_close),
        modifier = Modifier
            .align(Alignment.Center)
            .size(20.dp),
        tint = Color.Unspecified,
    )
}
