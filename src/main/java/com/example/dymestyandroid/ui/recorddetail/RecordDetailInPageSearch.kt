/*
 * Finds case-insensitive keyword hits in transcript segments and in a Markdown summary, turns each
 * hit into a short snippet with a highlight range, and renders snippets and in-page highlights as
 * styled text. Content hits store an index into the non-blank segments sorted by start time.
 * utf16IndexForSegmentChar rebuilds that same ordering to map a hit's offset into a joined
 * "speakerId:text" string, which playbackTimeForTranscriptSearchUtf16 turns into a seek time. A
 * RecordDetailSearchSelection is read back either as a seek target or as a highlight range, and
 * its field string "content" or "summary" picks the case.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.formatTranscriptTextForDisplay
import com.example.dymestyandroid.ui.playbackTimeForTranscriptSearchUtf16
import com.example.dymestyandroid.ui.unescapeLiteralLineBreaks
import com.example.dymestyandroid.ui.markdown.SummarySearchMarkdown
import com.example.dymestyandroid.ui.markdown.wrapSearchHighlightRangeAsMarkdownLink
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.progressTextColor
import com.example.dymestyandroid.ui.theme.searchHighlightYellowText
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.unProgressTextColor
import com.example.dymestyandroid.ui.utils.UiUtil

import kotlin.math.roundToInt

/**
 * Number of characters of context kept on each side of a hit when a snippet is cut.
 */
private const val DEFAULT_SNIPPET_RADIUS = 40

/** 忽略大小写，返回 [keyword] 在 [text] 中所有不重叠的命中区间。 */
fun findAllKeywordRanges(text: String, keyword: String): List<IntRange> {
    // The keyword is not trimmed here, so the search callers trim it first; a blank keyword or
    // empty text gives no ranges.
    val kw = keyword
    if (kw.isBlank() || text.isEmpty()) return emptyList()

    val ranges = mutableListOf<IntRange>()
    var start = 0
    // After each hit the scan restarts past its end, so hits never overlap: "aaaa" with "aa" gives
    // 0..1 and 2..3, not three hits. The loop stops once fewer than kw.length characters remain.
    while (start <= text.length - kw.length) {
        val idx = text.indexOf(kw, startIndex = start, ignoreCase = true)
        if (idx < 0) break
        ranges.add(idx until idx + kw.length)
        start = idx + kw.length
    }
    return ranges
}

private fun buildSnippet(
    text: String,
    matchRange: IntRange,
    radius: Int = DEFAULT_SNIPPET_RADIUS,
): Pair<String, IntRange> {
    // The window is clamped to the text. For a match at 100..104 with radius 40 in a 200-character
    // text, the window is 60 until 145.
    val safeStart = (matchRange.first - radius).coerceAtLeast(0)
    val safeEnd = (matchRange.last + 1 + radius).coerceAtMost(text.length)

    val sb = StringBuilder()
    if (safeStart > 0) sb.append('…')
    sb.append(text.substring(safeStart, safeEnd))
    if (safeEnd < text.length) sb.append('…')

    // A leading ellipsis shifts the highlight by one. In the same example, relStart = 100 - 60 + 1
    // = 41 and relEnd = 46, so the snippet highlight is 41 until 46.
    val prefixLen = if (safeStart > 0) 1 else 0
    val relStart = matchRange.first - safeStart + prefixLen
    val relEnd = relStart + matchRange.count()
    return sb.toString() to (relStart until relEnd)
}

/** 搜索用：从 Markdown 源文中提取可检索纯文本。 */
fun stripMarkdownForSearch(text: String): String {
    if (text.isEmpty()) return text

    var sanitized = text
    // Order matters. Fenced blocks go before inline code so that triple backticks are not read as
    // inline spans. Images go before links because image syntax contains link syntax. Triple
    // asterisks go before double and single ones.
    sanitized = Regex("```[\\s\\S]*?```").replace(sanitized, " ")
    sanitized = Regex("`([^`]+)`").replace(sanitized, "$1")
    sanitized = Regex("!\\[([^\\]]*)]\\([^)]*\\)").replace(sanitized, "$1")
    sanitized = Regex("\\[([^\\]]+)]\\([^)]+\\)").replace(sanitized, "$1")
    sanitized = Regex("\\*\\*\\*([^*]+)\\*\\*\\*").replace(sanitized, "$1")
    sanitized = Regex("\\*\\*([^*]+)\\*\\*").replace(sanitized, "$1")
    sanitized = Regex("__([^_]+)__").replace(sanitized, "$1")
    sanitized = Regex("~~([^~]+)~~").replace(sanitized, "$1")
    sanitized = Regex("\\*([^*]+)\\*").replace(sanitized, "$1")
    sanitized = Regex("_([^_]+)_").replace(sanitized, "$1")
    sanitized = Regex("^#{1,6}\\s*", RegexOption.MULTILINE).replace(sanitized, "")
    sanitized = Regex("^\\s{0,3}>\\s?", RegexOption.MULTILINE).replace(sanitized, "")
    sanitized = Regex("^\\s*[-*+]\\s+", RegexOption.MULTILINE).replace(sanitized, "")
    sanitized = Regex("^\\s*\\d+\\.\\s+", RegexOption.MULTILINE).replace(sanitized, "")
    // Strips leftover markers that the paired patterns above did not match, such as an unclosed **
    // or a lone heading hash.
    sanitized = sanitized.replace(Regex("\\*+"), "")
    sanitized = sanitized.replace(Regex("^#+", RegexOption.MULTILINE), "")
    sanitized = sanitized.replace(Regex("~~+"), "")
    sanitized = sanitized.replace('|', ' ')
    sanitized = sanitized.replace(Regex("^[_]+", RegexOption.MULTILINE), "")
    // Collapses the gaps left by the removals. Hit ranges therefore index this stripped text, not
    // the raw summary.
    sanitized = Regex("[ \\t]{2,}").replace(sanitized, " ")
    sanitized = Regex(" *\\n *").replace(sanitized, "\n")
    sanitized = Regex("\\n{3,}").replace(sanitized, "\n\n")
    return sanitized.trim()
}

/** 在转写正文中搜索。 */
fun searchRecordDetailContent(
    segments: List<Segment>,
    keyword: String,
    snippetRadius: Int = DEFAULT_SNIPPET_RADIUS,
): List<RecordDetailSearchHit> {
    // Only non-blank segments, sorted by start, are searched. segmentIndex is a position in this
    // filtered list, not in the input list, and utf16IndexForSegmentChar must rebuild the same
    // list.
    val kw = keyword.trim()
    if (kw.isEmpty() || segments.isEmpty()) return emptyList()

    val sorted = segments.filter { it.text.isNotBlank() }.sortedBy { it.start }
    val hits = mutableListOf<RecordDetailSearchHit>()

    sorted.forEachIndexed { index, segment ->
        val displayText = formatTranscriptTextForDisplay(segment.text)
        for (range in findAllKeywordRanges(displayText, kw)) {
            val (snippet, rangeInSnippet) = buildSnippet(displayText, range, snippetRadius)
            hits.add(
                RecordDetailSearchHit(
                    field = RecordDetailSearchField.Content,
                    segmentIndex = index,
                    rangeInField = range,
                    snippet = snippet,
                    snippetHighlightRange = rangeInSnippet,
                )
            )
        }
    }
    return hits
}

fun searchRecordDetailSummary(
    summary: String,
    keyword: String,
    snippetRadius: Int = DEFAULT_SNIPPET_RADIUS,
): List<RecordDetailSearchHit> {
    val kw = keyword.trim()
    if (kw.isEmpty() || summary.isBlank()) return emptyList()

    val searchable =
        stripMarkdownForSearch(
            unescapeLiteralLineBreaks(summary)
        )
    // Summary hits carry a null segmentIndex, which seekMsForContentSearchHit uses to reject them.
    return findAllKeywordRanges(searchable, kw).map { range ->
        val (snippet, rangeInSnippet) = buildSnippet(searchable, range, snippetRadius)
        RecordDetailSearchHit(
            field = RecordDetailSearchField.Summary,
            segmentIndex = null,
            rangeInField = range,
            snippet = snippet,
            snippetHighlightRange = rangeInSnippet,
        )
    }
}

/**
 * Content hits come first in the result, followed by summary hits.
 */
fun searchRecordDetail(
    segments: List<Segment>,
    summary: String,
    keyword: String,
): List<RecordDetailSearchHit> =
    searchRecordDetailContent(segments, keyword) +
        searchRecordDetailSummary(summary, keyword)

/**
 * 将分段展示文案中的字符位置按比例映射为拼接正文（"speakerId:text" 块以 1 个分隔符相连）中的 UTF-16 下标。
 */
fun utf16IndexForSegmentChar(
    segments: List<Segment>,
    segmentIndex: Int,
    charIndexInDisplayText: Int,
): Int? {
    // The same filter and sort as searchRecordDetailContent, so that segmentIndex points to the
    // same segment.
    val sorted = segments.filter { it.text.isNotBlank() }.sortedBy { it.start }
    if (segmentIndex !in sorted.indices) return null

    // Each block is the prefix plus the raw text plus one separator. Speaker "A" with text "hello"
    // gives "A:hello" (7) + 1 = 8, so the next block starts at 8.
    val blockSep = 1
    var acc = 0
    sorted.forEachIndexed { index, seg ->
        val prefix = "${seg.speakerId ?: ""}:"
        val raw = seg.text
        val utf16Block = (prefix + raw).length + blockSep
        if (index == segmentIndex) {
            val display = formatTranscriptTextForDisplay(seg.text)
            // Display text and raw text can differ in length, so the offset is mapped by
            // proportion. Example: char 5 of a 10-character display is ratio 0.5; with a
            // 20-character raw text, rawOffset = 10, giving acc + prefix.length + 10. An empty
            // display maps to offset 0.
            val ratio =
                if (display.isEmpty()) 0.0
                else charIndexInDisplayText.toDouble() / display.length.toDouble()
            val rawOffset = (raw.length * ratio).roundToInt().coerceIn(0, raw.length)
            return acc + prefix.length + rawOffset
        }
        acc += utf16Block
    }
    return null
}

/**
 * 将内容搜索命中对应的播放秒数映射为毫秒。
 * 没有分段下标的命中返回 null。
 */
fun seekMsForContentSearchHit(hit: RecordDetailSearchHit, segments: List<Segment>): Int? {
    // Only the start of the hit range picks the seek position.
    val segIdx = hit.segmentIndex ?: return null
    val utf16 = utf16IndexForSegmentChar(segments, segIdx, hit.rangeInField.first) ?: return null
    val seconds = playbackTimeForTranscriptSearchUtf16(utf16, segments) ?: return null
    // Converts seconds to milliseconds, rounds, and clamps negative results to 0.
    return (seconds * 1000.0).roundToInt().coerceAtLeast(0)
}

/** 由 [RecordDetailSearchSelection] 映射 seek 毫秒。 */
fun seekMsForContentSearchSelection(
    selection: RecordDetailSearchSelection,
    segments: List<Segment>
): Int? {
    val hit = selection.toSearchHit() ?: return null
    return seekMsForContentSearchHit(hit, segments)
}

/**
 * Rejects selections that are not content, have a negative segment, or have an empty range. The
 * snippet fields are filled with placeholders because the seek path reads only segmentIndex and
 * rangeInField.
 */
private fun RecordDetailSearchSelection.toSearchHit(): RecordDetailSearchHit? {
    if (field != "content" || segmentIndex < 0) return null
    if (rangeEndExclusive <= rangeStart) return null
    return RecordDetailSearchHit(
        field = RecordDetailSearchField.Content,
        segmentIndex = segmentIndex,
        rangeInField = rangeStart until rangeEndExclusive,
        snippet = "",
        snippetHighlightRange = 0..0,
    )
}

fun highlightRangeForSegment(
    selection: RecordDetailSearchSelection?,
    segmentIndex: Int,
): IntRange? {
    val s = selection ?: return null
    // Returns a range only for the segment the selection points at. The exclusive end becomes an
    // IntRange through until.
    if (s.field != "content" || s.segmentIndex != segmentIndex) return null
    if (s.rangeEndExclusive <= s.rangeStart) return null
    return s.rangeStart until s.rangeEndExclusive
}

fun highlightRangeForSummary(selection: RecordDetailSearchSelection?): IntRange? {
    val s = selection ?: return null
    // Summary selections have no segment to match, so only the field and range are checked.
    if (s.field != "summary") return null
    if (s.rangeEndExclusive <= s.rangeStart) return null
    return s.rangeStart until s.rangeEndExclusive
}

fun buildPlainTextWithRangeHighlight(text: String, highlightRange: IntRange?): AnnotatedString {
    if (text.isEmpty()) return buildAnnotatedString { }
    if (highlightRange == null) return buildAnnotatedString { append(text) }
    // Both ends are clamped, and e is at least s, so the substrings never invert. An out-of-range
    // highlight becomes an empty styled span.
    val s = highlightRange.first.coerceIn(0, text.length)
    val e = (highlightRange.last + 1).coerceIn(s, text.length)
    return buildAnnotatedString {
        if (s > 0) append(text.substring(0, s))
        withStyle(
            SpanStyle(
                color = searchHighlightYellowText,
                fontWeight = FontWeight.SemiBold
            )
        ) {
            append(text.substring(s, e))
        }
        if (e < text.length) append(text.substring(e))
    }
}

/**
 * 正文：**命中短语始终为黄色**（不按已读/未读重绘底色），
 * 其余字符按播放位置使用 progressTextColor / unProgressTextColor。[highlightRange] 坐标须为当前 [text] 下标。
 */
fun buildTextWithRangeAndPlaybackHighlight(
    text: String,
    highlightRange: IntRange?,
    currentSec: Double,
    startSec: Double,
    endSec: Double,
    underlineRanges: List<Pair<Int, Int>> = emptyList(),
): AnnotatedString {
    if (text.isEmpty()) return buildAnnotatedString { }
    val len = text.length
    val span = endSec - startSec
    // Guards the division when endSec is not after startSec.
    val denom = if (span > 0) span else 1e-3
    // Example: start 10, end 20, current 15 gives progress 0.5. For an 8-character text, cutoff =
    // 4, so characters 0 to 3 get progressTextColor.
    val progress =
        when {
            currentSec <= startSec -> 0.0
            currentSec >= endSec -> 1.0
            else -> ((currentSec - startSec) / denom).coerceIn(0.0, 1.0)
        }
    val cutoff = (len * progress).roundToInt().coerceIn(0, len)
    return buildAnnotatedString {
        // Each character gets its own span so that the hit colour, the playback colour and the
        // underline combine per character. The hit colour overrides the playback colour.
        for (i in 0 until len) {
            val inRange = isInHighlightRange(highlightRange, i)
            val baseColor = if (i < cutoff) progressTextColor else unProgressTextColor
            val color = if (inRange) searchHighlightYellowText else baseColor
            val weight = if (inRange) FontWeight.SemiBold else FontWeight.Normal
            val underlined = isUnderlined(underlineRanges, i)
            val deco = if (underlined) TextDecoration.Underline else TextDecoration.None
            withStyle(SpanStyle(color = color, fontWeight = weight, textDecoration = deco)) {
                append(text[i])
            }
        }
    }
}

private fun isInHighlightRange(range: IntRange?, i: Int): Boolean =
    range != null && i in range

/**
 * Each pair is start-inclusive and end-exclusive; any pair that covers i underlines it.
 */
private fun isUnderlined(underlineRanges: List<Pair<Int, Int>>, i: Int): Boolean {
    if (underlineRanges.isEmpty()) return false
    for ((s, e) in underlineRanges) {
        if (i >= s && i < e) return true
    }
    return false
}

fun buildRecordDetailSearchHighlightedSnippet(
    snippet: String,
    highlightRange: IntRange,
): AnnotatedString {
    if (snippet.isEmpty()) {
        return buildAnnotatedString { }
    }
    // Clamped the same way as buildPlainTextWithRangeHighlight, so a range past the snippet's end
    // highlights nothing instead of throwing.
    val start = highlightRange.first.coerceIn(0, snippet.length)
    val endExclusive =
        (highlightRange.last + 1).coerceIn(start, snippet.length)
    return buildAnnotatedString {
        if (start > 0) {
            append(snippet.substring(0, start))
        }
        withStyle(
            SpanStyle(
                color = searchHighlightYellowText,
                fontWeight = FontWeight.SemiBold,
            )
        ) {
            append(snippet.substring(start, endExclusive))
        }
        if (endExclusive < snippet.length) {
            append(snippet.substring(endExclusive))
        }
    }
}

/**
 * Renders nothing for an empty snippet. The click and background wrap the padding, so the whole
 * card, padding included, is tappable. Markdown snippets mark the hit through
 * wrapSearchHighlightRangeAsMarkdownLink; plain snippets use the AnnotatedString builder.
 */
@Composable
fun RecordDetailSearchSnippetCard(
    snippet: String,
    highlightRange: IntRange,
    modifier: Modifier = Modifier,
    markdown: Boolean = false,
    onClick: () -> Unit,
) {
    if (snippet.isEmpty()) return

    Box(
        modifier =
            UiUtil.noRippleClick(
                modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardBackground),
                onClick = onClick,
            )
                .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (markdown) {
            SummarySearchMarkdown(
                content = wrapSearchHighlightRangeAsMarkdownLink(snippet, highlightRange),
                highlightColor = searchHighlightYellowText
            )
        } else {
            Text(
                text = buildRecordDetailSearchHighlightedSnippet(snippet, highlightRange),
                color = textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}
