/*
 * Parses summary text once per distinct string with a shared CommonMark parser, then either hands
 * the raw string to the library's Markdown composable or walks the parsed block tree itself. The
 * walk goes from SummaryMarkdown to visitSummaryBlockSiblings to SummaryRenderBlock, which calls
 * back into the sibling visitor for blockquotes, lists and list items, so rendering nests as deep
 * as the document does. One link callback is passed unchanged down every level to the paragraph,
 * heading and table builders.
 */
package com.example.dymestyandroid.ui.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.halilibo.richtext.commonmark.Markdown
import com.halilibo.richtext.ui.BlockQuote
import com.halilibo.richtext.ui.CodeBlock
import com.halilibo.richtext.ui.FormattedList
import com.halilibo.richtext.ui.Heading
import com.halilibo.richtext.ui.HorizontalRule
import com.halilibo.richtext.ui.ListType
import com.halilibo.richtext.ui.RichTextScope
import com.halilibo.richtext.ui.string.Text

import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote as CommonBlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Document
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading as CommonHeading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/** Shared parser instance with GFM tables, strikethrough and autolinks enabled. */
private val summaryMarkdownParser: Parser = Parser.builder()
    .extensions(
        listOf(
            TablesExtension.create(),
            StrikethroughExtension.create(),
            AutolinkExtension.create(),
        ),
    )
    .build()

/**
 * Renders a subset of Markdown for summaries: GFM tables, strikethrough, autolinks,
 * fenced/indented code, blockquotes, lists, headings, thematic breaks, paragraphs.
 *
 * Falls back to Halilibo's [Markdown] when [documentNeedsHaliliboFallback] reports the parsed document needs it.
 */
@Composable
fun RichTextScope.SummaryMarkdown(
    content: String,
    /** Optional hook; default opens the URI through [LocalUriHandler]. */
    onLink: ((String) -> Unit)? = null,
) {
    val handler = LocalUriHandler.current
    // Remembered with the handler as key, so the same lambda instance survives recompositions
    // until the platform handler changes.
    val defaultOnLink: (String) -> Unit = remember(handler) { { url: String -> handler.openUri(url) } }
    val linkHandler: (String) -> Unit = onLink ?: defaultOnLink
    // Parsing reruns only when content changes; the cast holds because Parser.parse returns the
    // root Document node.
    val document = remember(content) {
        summaryMarkdownParser.parse(content) as Document
    }

    // Link spans carry only their destination, and the library opens a tapped one through
    // LocalUriHandler, so inside the walk that handler hands the link to linkHandler.
    val linkUriHandler = remember(linkHandler) {
        object : UriHandler {
            override fun openUri(uri: String) = linkHandler(uri)
        }
    }
    CompositionLocalProvider(LocalUriHandler provides linkUriHandler) {
        // The fallback passes only the raw string on, not the parsed document; links still go to
        // linkHandler.
        if (documentNeedsHaliliboFallback(document)) Markdown(content)
        else visitSummaryBlockSiblings(document.firstChild, linkHandler)
    }
}

/**
 * Keeps only direct ListItem children in source order, skipping any other child node; a list with
 * no items yields an empty list.
 */
private fun collectListItems(list: Node): List<ListItem> {
    val items = ArrayList<ListItem>()
    var walker: Node? = list.firstChild
    while (walker != null) {
        if (walker is ListItem) {
            items.add(walker)
        }
        walker = walker.next
    }
    return items
}

@Composable
private fun RichTextScope.visitSummaryBlockSiblings(
    first: Node?,
    onLink: (String) -> Unit,
) {
    var walker: Node? = first
    while (walker != null) {
        // The sibling is read before the current node is rendered, so the walk goes on from the
        // sibling it had before that block was drawn.
        val next = walker.next
        SummaryRenderBlock(walker, onLink)
        walker = next
    }
}

@Composable
private fun RichTextScope.SummaryRenderBlock(
    node: Node,
    onLink: (String) -> Unit,
) {
    // Block types not matched below, such as HTML blocks, fall to the else branch and draw
    // nothing.
    when (node) {
        is Paragraph -> {
            Text(text = buildParagraphRichText(node, onLink))
        }
        is CommonHeading -> {
            // Clamps the level into the 1 to 6 range that Heading accepts, e.g. 0 becomes 1 and 9
            // becomes 6.
            Heading(node.level.coerceIn(1, 6)) {
                val headingRich = buildHeadingRichText(node, onLink)
                Text(
                    headingRich,
                    modifier = Modifier.semantics { heading() },
                )
            }
        }
        is CommonBlockQuote -> {
            BlockQuote {
                visitSummaryBlockSiblings(node.firstChild, onLink)
            }
        }
        is BulletList -> {
            val items = collectListItems(node)
            // Each item's children are rendered as blocks, so nested paragraphs or sublists inside
            // an item keep their structure.
            FormattedList(listType = ListType.Unordered, items = items) { item ->
                visitSummaryBlockSiblings(item.firstChild, onLink)
            }
        }
        is OrderedList -> {
            val items = collectListItems(node)
            FormattedList(listType = ListType.Ordered, items = items) { item ->
                visitSummaryBlockSiblings(item.firstChild, onLink)
            }
        }
        is ThematicBreak -> {
            HorizontalRule()
        }
        is FencedCodeBlock -> {
            // Trimming drops the trailing newline the parser keeps in the literal, e.g. "val x =
            // 1\n" becomes "val x = 1", but it also strips leading indentation from the first
            // line.
            CodeBlock(node.literal.trim())
        }
        is IndentedCodeBlock -> {
            CodeBlock(node.literal.trim())
        }
        is TableBlock -> {
            ScrollableMarkdownTable(node, onLink)
        }
        is ListItem -> {
            // A ListItem reached outside FormattedList renders its children with no bullet or
            // number.
            visitSummaryBlockSiblings(node.firstChild, onLink)
        }
        else -> Unit
    }
}
