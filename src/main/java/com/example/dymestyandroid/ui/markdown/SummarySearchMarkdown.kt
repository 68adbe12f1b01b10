/*
 * Turns search-highlight offset ranges in a snippet into markdown links to a fixed sentinel URL,
 * then renders the markdown so those links carry the highlight colour. The single-range entry
 * point changes an inclusive IntRange into an exclusive end and hands off to the list version. The
 * list version drops invalid entries, clamps ends, sorts the ranges and removes overlaps. It then
 * rewrites the snippet, skipping any range that would break the surrounding markdown. When
 * rendering, the link callback swallows taps on the sentinel and opens any other URL through the
 * platform URI handler.
 */
package com.example.dymestyandroid.ui.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

import com.example.dymestyandroid.api.UserContentSearchHighlightResp
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText
import com.halilibo.richtext.ui.string.RichTextStringStyle

/**
 * This URL only marks highlights; onLink compares against it case-insensitively and does nothing
 * when it matches.
 */
const val SEARCH_HIGHLIGHT_LINK_URL = "rennorio://search-hl"

/**
 * A range is rejected if it contains '*', '_' or '`', or if either edge falls between two
 * identical '*' or '_' characters, because wrapping it would split emphasis markup.
 */
private fun isMarkdownSafeHighlightRange(snippet: String, start: Int, endExclusive: Int): Boolean {
    if (start < 0 || endExclusive > snippet.length || endExclusive <= start) return false
    val inner = snippet.substring(start, endExclusive)
    if (inner.any { it == '*' || it == '_' || it == '`' }) return false
    if (isInsidePairedDelimiterRun(snippet, start)) return false
    if (isInsidePairedDelimiterRun(snippet, endExclusive)) return false
    return true
}

/**
 * For "a**b", index 2 sees '*' on both sides, so it returns true; index 0 and index length have no
 * pair to split.
 */
private fun isInsidePairedDelimiterRun(snippet: String, index: Int): Boolean {
    if (index <= 0 || index >= snippet.length) return false
    val left = snippet[index - 1]
    val right = snippet[index]
    return left == right && (left == '*' || left == '_')
}

fun wrapSearchHighlightRangeAsMarkdownLink(snippet: String, highlightRange: IntRange): String {
    if (snippet.isEmpty()) return snippet
    val start = highlightRange.first
    // IntRange.last is inclusive, so 2..4 gives start 2 and endExclusive 5.
    val endExclusive = (highlightRange.last + 1)
    if (start < 0 || endExclusive <= start || start > snippet.length) return snippet
    return wrapSearchHighlightsAsMarkdownLinks(
        snippet = snippet,
        highlights = listOf(UserContentSearchHighlightResp(start = start, end = minOf(endExclusive, snippet.length))),
    )
}

fun wrapSearchHighlightsAsMarkdownLinks(
    snippet: String,
    highlights: List<UserContentSearchHighlightResp>?,
): String {
    if (snippet.isEmpty()) return snippet
    val ranges = highlights.orEmpty()
        .mapNotNull { hl ->
            val s = hl.start ?: return@mapNotNull null
            val eExclusive = hl.end ?: return@mapNotNull null
            // A start equal to the snippet length passes here but covers no text, so the rewrite
            // loop never wraps it.
            if (eExclusive <= s || s < 0 || s > snippet.length) return@mapNotNull null
            s to minOf(eExclusive, snippet.length)
        }
        .sortedBy { it.first }
    if (ranges.isEmpty()) return snippet

    // Ranges arrive sorted by start, and any range that starts before the last kept one ends is
    // dropped. For example, (0,5),(3,8),(5,9) keeps (0,5) and (5,9).
    val nonOverlapping = ranges.fold(mutableListOf<Pair<Int, Int>>()) { acc, cur ->
        val last = acc.lastOrNull()
        if (last != null && cur.first < last.second) {
            acc
        } else {
            acc.add(cur)
            acc
        }
    }

    var out = snippet
    // Replace from the end so UTF-16 offsets stay valid
    for ((start, endExclusive) in nonOverlapping.asReversed()) {
        if (start > out.length || endExclusive > out.length) continue
        if (endExclusive <= start) continue
        // The check runs on the text as rewritten so far. Because the rewrite goes from the end,
        // positions before this range are still unchanged.
        if (!isMarkdownSafeHighlightRange(out, start, endExclusive)) continue
        val inner = out.substring(start, endExclusive)
        if (inner.isEmpty()) continue
        val escapedLabel = escapeMarkdownLinkLabel(inner)
        val link = "[$escapedLabel]($SEARCH_HIGHLIGHT_LINK_URL)"
        val before = out.substring(0, start)
        val after = out.substring(endExclusive)
        out = before + link + after
    }
    return out
}

/**
 * Escapes ']' and backslash so the label cannot close the link text early. For example, a]b
 * becomes a\]b.
 */
private fun escapeMarkdownLinkLabel(text: String): String {
    return buildString(text.length + 4) {
        for (ch in text) {
            when (ch) {
                ']' -> append("\\]")
                '\\' -> append("\\\\")
                else -> append(ch)
            }
        }
    }
}

@Composable
fun SummarySearchMarkdown(
    content: String,
    highlightColor: Color,
) {
    val uriHandler = LocalUriHandler.current
    val onLink: (String) -> Unit = remember(uriHandler) {
        { url ->
            if (!url.equals(SEARCH_HIGHLIGHT_LINK_URL, ignoreCase = true)) {
                uriHandler.openUri(url)
            }
        }
    }
    // The only styling change is on links, so highlighted spans get the given colour in SemiBold.
    val baseStyle = remember(highlightColor) {
        RichTextStyle(
            stringStyle = RichTextStringStyle(
                linkStyle = SpanStyle(color = highlightColor, fontWeight = FontWeight.SemiBold),
            ),
        )
    }
    RichText(style = baseStyle) {
        SummaryMarkdown(
            content = content,
            onLink = onLink,
        )
    }
}
