/*
 * Renders the summary tab of a record detail screen as one scrollable column that shows Markdown,
 * a plain-text search highlight, a loading indicator or nothing, with an optional mind-map card
 * below. Every path shares the caller's summaryScroll, which drives the column, the scrollbar, the
 * top-inset pinning and a one-shot jump to an estimated position. The caller supplies
 * scrollToCharOffset and must clear it when onScrollConsumed fires. Text selection freezes
 * scrolling so that a drag to select does not move the column.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.components.common.WithVerticalScrollbar
import com.example.dymestyandroid.ui.markdown.SummaryMarkdown
import com.example.dymestyandroid.ui.markdown.documentContainsTableBlock
import com.example.dymestyandroid.ui.mindmap.MindMapPreviewCard
import com.example.dymestyandroid.ui.theme.textPrimary
import com.halilibo.richtext.ui.material3.RichText
import org.commonmark.Extension
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.Document
import org.commonmark.parser.Parser
import timber.log.Timber

/** 按字符偏移估算滚动位置时的每行字符数。 */
private const val SUMMARY_SCROLL_CHARS_PER_LINE = 32

/**
 * Pixel height of one estimated line; a computed line index is multiplied by this to get the
 * scroll target.
 */
private const val SUMMARY_SCROLL_LINE_HEIGHT_PX = 24

/** 仅用于判断摘要 Markdown 中是否含表格。 */
private val summaryTableCheckParser: Parser = Parser.builder()
    .extensions(
        listOf<Extension>(
            TablesExtension.create(),
            StrikethroughExtension.create(),
            AutolinkExtension.create(),
        ),
    )
    .build()

/**
 * 从搜索结果进入时滚到摘要中高亮位置（估算）。
 */
@Composable
fun RecordDetailSummaryTab(
    recordSummary: String,
    loadState: ProcessingStage,
    isSummarizing: Boolean = false,
    summaryScroll: ScrollState,
    summaryMindMap: SummaryMindMap? = null,
    showMindMapPreview: Boolean = false,
    onOpenMindMapFullScreen: () -> Unit = {},
    selectedHighlight: RecordDetailSearchSelection? = null,
    scrollToCharOffset: Int? = null,
    onScrollConsumed: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
    bottomChromeSpacerHeight: Dp = 0.dp,
    chromeVisible: Boolean = true,
    bodyTopPadding: Dp = 0.dp,
) {
    // Called first and on every composition with the same summaryScroll used by the column below,
    // so the scroll position it works on is the one the user sees.
    PinScrollToBottomOnTopInset(
        scrollState = summaryScroll,
        chromeVisible = chromeVisible,
        bodyTopPadding = bodyTopPadding,
    )
    // Either the processing stage or the explicit flag counts as busy, so a summary regenerated
    // outside the Summarizing stage still shows loading.
    val summaryIsBusy = (loadState == ProcessingStage.Summarizing) || isSummarizing
    // Loading shows only while the text is blank, so streamed or existing text replaces the
    // indicator as soon as any arrives.
    val showSummaryLoading = recordSummary.isBlank() && summaryIsBusy
    val plainSummary = stripMarkdownForSearch(recordSummary)
    val highlightRange = highlightRangeForSummary(selectedHighlight)
    // A highlight applies only to a selection in the "summary" field with a resolved range, and
    // only when the stripped text is not empty.
    val hasSummaryHighlight = selectedHighlight?.field == "summary" &&
        highlightRange != null &&
        plainSummary.isNotBlank()
    // Keyed on the raw text, so the Markdown is parsed again only when the summary changes; blank
    // text skips parsing.
    val hasTable = remember(recordSummary) {
        if (recordSummary.isBlank()) {
            false
        } else {
            // A highlight drawn on stripped text would flatten a table, so finding one here forces
            // the Markdown path below.
            documentContainsTableBlock(summaryTableCheckParser.parse(recordSummary) as Document)
        }
    }
    // 含表格时不走纯文本高亮，保留 Markdown 渲染。
    val plainHighlight = hasSummaryHighlight && !hasTable

    // Logs only when one of these keys changes; the branch order matches the render order below.
    LaunchedEffect(recordSummary, loadState, isSummarizing, showMindMapPreview) {
        val branch = when {
            recordSummary.isNotBlank() -> "content"
            showSummaryLoading -> "loading"
            else -> "blank"
        }
        // The preview is cut to 120 characters and newlines are turned into spaces, so each entry
        // stays on one log line.
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "SummaryTab branch=$branch loadState=$loadState summaryLen=${recordSummary.length} " +
                "mindMapVisible=$showMindMapPreview preview=${recordSummary.take(120).replace('\n', ' ')}",
        )
    }

    // Keyed on plainSummary as well, so an offset that arrives before the summary is applied once
    // the text loads.
    LaunchedEffect(scrollToCharOffset, plainSummary) {
        val offset = scrollToCharOffset ?: return@LaunchedEffect
        if (plainSummary.isBlank()) return@LaunchedEffect
        val line = (offset / SUMMARY_SCROLL_CHARS_PER_LINE).coerceAtLeast(0)
        summaryScroll.scrollTo((line * SUMMARY_SCROLL_LINE_HEIGHT_PX).coerceAtLeast(0))
        // Reached only after a real scroll; the early returns leave the request pending for the
        // caller.
        onScrollConsumed()
    }

    // selectionActive turns off the column's scroll gestures so that selecting text does not
    // scroll it.
    TextSelectionScrollGate { selectionActive ->
        SelectionContainer {
            WithVerticalScrollbar(
                scrollState = summaryScroll,
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    modifier = Modifier
                        .background(Color.Transparent)
                        .fillMaxSize()
                        .verticalScroll(summaryScroll, enabled = !selectionActive)
                        .padding(contentPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Precedence is highlighted plain text, then Markdown, then loading; a blank
                    // summary that is not busy renders no body.
                    if (recordSummary.isNotBlank() && plainHighlight) {
                        // 搜索命中时在纯文本上做区间高亮。
                        Text(
                            text = buildPlainTextWithRangeHighlight(plainSummary, highlightRange),
                            color = textPrimary,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                        )
                    } else if (recordSummary.isNotBlank()) {
                        RichText {
                            SummaryMarkdown(recordSummary)
                        }
                    } else if (showSummaryLoading) {
                        ThinkingWithDotsText(modifier = Modifier.fillMaxWidth())
                    }
                    // The mind-map card is shown only under a non-blank summary and only when both
                    // the flag and the map are present.
                    if (recordSummary.isNotBlank() && showMindMapPreview && summaryMindMap != null) {
                        MindMapPreviewCard(
                            mindMap = summaryMindMap,
                            onOpenFullScreen = onOpenMindMapFullScreen,
                        )
                    }
                    // Extra bottom space keeps the last content clear of bottom chrome; a zero
                    // height adds no Spacer.
                    if (bottomChromeSpacerHeight > 0.dp) {
                        Spacer(Modifier.height(bottomChromeSpacerHeight))
                    }
                }
            }
        }
    }
}
