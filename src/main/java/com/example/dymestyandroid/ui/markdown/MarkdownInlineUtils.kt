/*
 * Turns commonmark inline nodes into RichTextString for paragraphs, headings and table cells, and
 * flattens nodes into plain text. appendPhrasing follows a chain of siblings. For code, emphasis,
 * strong emphasis, strikethrough and links it pushes a format, recurses into the children, then
 * pops by the returned index, so nested formats close in order. The plain-text extractors walk
 * nodes in the same way but apply no formatting.
 */
package com.example.dymestyandroid.ui.markdown

import com.halilibo.richtext.ui.string.RichTextString
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text

/**
 * Renders first and each of its later siblings. Node types not listed, such as block nodes, are
 * skipped together with their children; onLink is only passed on in the recursion.
 */
internal fun RichTextString.Builder.appendPhrasing(
  first: Node?,
  onLink: (String) -> Unit,
) {
  var child = first
  while (child != null) {
    when (child) {
      is Text -> append(child.literal)
      is Code -> {
        // pop with the index from pushFormat closes exactly this format, even when formats are
        // nested.
        val formatIndex = pushFormat(RichTextString.Format.Code)
        append(child.literal)
        pop(formatIndex)
      }
      is SoftLineBreak -> append(" ")
      is HardLineBreak -> append("\n")
      is Emphasis -> {
        val formatIndex = pushFormat(RichTextString.Format.Italic)
        appendPhrasing(child.firstChild, onLink)
        pop(formatIndex)
      }
      is StrongEmphasis -> {
        val formatIndex = pushFormat(RichTextString.Format.Bold)
        appendPhrasing(child.firstChild, onLink)
        pop(formatIndex)
      }
      is Strikethrough -> {
        val formatIndex = pushFormat(RichTextString.Format.Strikethrough)
        appendPhrasing(child.firstChild, onLink)
        pop(formatIndex)
      }
      is Link -> {
        // A null destination becomes an empty string, so the Link format is still pushed and the
        // link text still renders.
        val destination = child.destination.orEmpty()
        val formatIndex = pushFormat(RichTextString.Format.Link(destination = destination))
        appendPhrasing(child.firstChild, onLink)
        pop(formatIndex)
      }
      is Image -> append("[image]")
    }
    child = child.next
  }
}

internal fun buildParagraphRichText(
  paragraph: Paragraph,
  onLink: (String) -> Unit,
): RichTextString {
  return RichTextString.Builder().apply {
    appendPhrasing(paragraph.firstChild, onLink)
  }.toRichTextString()
}

internal fun buildHeadingRichText(
  heading: Heading,
  onLink: (String) -> Unit,
): RichTextString {
  return RichTextString.Builder().apply {
    appendPhrasing(heading.firstChild, onLink)
  }.toRichTextString()
}

internal fun buildTableCellRichText(
  cell: TableCell,
  onLink: (String) -> Unit,
): RichTextString {
  return RichTextString.Builder().apply {
    // Inline content from several paragraphs is joined without any separator. A non-paragraph
    // child makes its whole remaining chain render at once, which is why the loop breaks.
    var child = cell.firstChild
    while (child != null) {
      if (child is Paragraph) {
        appendPhrasing(child.firstChild, onLink)
      } else {
        // appendPhrasing walks this node's following siblings itself.
        appendPhrasing(child, onLink)
        break
      }
      child = child.next
    }
  }.toRichTextString()
}

/**
 * Unlike appendPhrasing, it descends into every other node type, so text inside links, emphasis
 * and images is kept. Both kinds of line break become a single space, and the result is trimmed.
 */
internal fun extractPlainTextFromNode(first: Node?): String {
  val builder = StringBuilder()
  fun walk(node: Node?) {
    var child = node
    while (child != null) {
      when (child) {
        is Text -> builder.append(child.literal)
        is Code -> builder.append(child.literal)
        is SoftLineBreak -> builder.append(' ')
        is HardLineBreak -> builder.append(' ')
        is Paragraph -> walk(child.firstChild)
        else ->
          walk(child.firstChild)
      }
      child = child.next
    }
  }
  walk(first)
  return builder.toString().trim()
}

/**
 * Follows the same paragraph-then-break structure as buildTableCellRichText and trims the joined
 * text.
 */
internal fun extractPlainTextFromTableCell(cell: TableCell): String {
  val builder = StringBuilder()
  var child = cell.firstChild
  while (child != null) {
    if (child is Paragraph) {
      builder.append(extractPlainTextFromNode(child.firstChild))
    } else {
      // extractPlainTextFromNode walks this node's following siblings itself.
      builder.append(extractPlainTextFromNode(child))
      break
    }
    child = child.next
  }
  return builder.toString().trim()
}
