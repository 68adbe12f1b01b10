/*
 * Turns AI chat markdown text into Compose UI. Raw text is first rewritten: literal escapes are
 * unescaped, lone inline-code lines are joined to the line before, task markers are normalized and
 * an outer markdown fence is unwrapped. A CommonMark parser with GFM extensions then builds a
 * Document. AiChatMarkdown remembers the parse input and the Document per content and streaming
 * flag. It hands documents that hold tables or raw HTML to Halilibo Markdown; all others it walks
 * block by block through AiChatRenderBlock, which turns task lists and task-like code into
 * checkbox chips and other inline code into monospace chips.
 */
package com.example.dymestyandroid.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.markdown.closeUnclosedCodeFenceIfNeeded
import com.example.dymestyandroid.ui.markdown.completeIncompleteInlineMarkdown
import com.example.dymestyandroid.ui.markdown.parseLeadingBacktickFence
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.halilibo.richtext.commonmark.Markdown
import com.halilibo.richtext.ui.BlockQuote
import com.halilibo.richtext.ui.CodeBlock
import com.halilibo.richtext.ui.FormattedList
import com.halilibo.richtext.ui.Heading
import com.halilibo.richtext.ui.HorizontalRule
import com.halilibo.richtext.ui.ListType
import com.halilibo.richtext.ui.RichTextScope
import com.halilibo.richtext.ui.string.InlineContent
import com.halilibo.richtext.ui.string.RichTextString
import com.halilibo.richtext.ui.string.Text

import java.util.ArrayDeque

import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.BlockQuote as BlockQuoteNode
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading as HeadingNode
import org.commonmark.node.HtmlBlock
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text as TextNode
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

import timber.log.Timber

/**
 * Timber tag under which markdownForParseInput writes one debug entry per call.
 */
private const val AI_CHAT_MARKDOWN_LOG_TAG = "AiChatMarkdown"

/**
 * Translucent white fill shared by the checkbox, the task chip and the inline code chip.
 */
private val MarkdownGlassBackground = Color.White.copy(alpha = 0.35f)

/** CommonMark parser with GFM extensions. */
private val aiChatMarkdownParser =
    Parser.builder()
        .extensions(
            listOf(
                TablesExtension.create(),
                StrikethroughExtension.create(),
                AutolinkExtension.create(),
                TaskListItemsExtension.create(),
            ),
        )
        .build()

/**
 * Normalizes task markers before parsing with the shared parser; the cast holds because the parser
 * returns the Document root.
 */
fun parseAiChatMarkdownDocument(source: String): Document =
    aiChatMarkdownParser.parse(normalizeTaskListMarkers(source)) as Document

/**
 * Convert escape sequences written as literal text (`\n`, `\r\n`, `\t`, `\\`, `\uXXXX`,
 * `\UXXXXXXXX`) into actual characters before CommonMark parsing. Any other escape keeps
 * its backslash.
 *
 * Inline backtick spans and fenced code blocks are copied verbatim. While streaming, an
 * incomplete escape and everything after it are left untouched.
 */
fun unescapeAiChatMarkdownEscapes(
    source: String,
    isStreaming: Boolean,
): String {
    if (source.isEmpty()) return source
    // Only a backslash can start an escape, so text without one comes back unchanged.
    if ('\\' !in source) return source

    val out = StringBuilder(source.length)
    var index = 0
    // inFence and fenceTickRun track a backtick fence; fenceTickRun remembers the opening run
    // length so that only a long-enough closing run ends the fence. inInlineCode flips on each
    // single backtick.
    var inFence = false
    var fenceTickRun = 3
    var inInlineCode = false

    // Index of the next '\n' at or after start, or source.length on the last line; it lets
    // parseLeadingBacktickFence see one whole line.
    fun lineEndIndex(start: Int): Int {
        var i = start
        while (i < source.length && source[i] != '\n') {
            i++
        }
        return i
    }

    fun isAtLineStart(i: Int): Boolean = i == 0 || source[i - 1] == '\n'

    // A newline escape touching an inline code backtick becomes a space so the code span stays on its line.
    fun appendProseNewlineEscape(
        outBuilder: StringBuilder,
        escapeStart: Int,
        consumedLength: Int = 2,
    ) {
        // needsLeading looks at what was already written and needsTrailing at the source character
        // after the escape. Example: literal "`a`\n`b`" becomes "`a` `b`" rather than splitting
        // the two spans onto separate lines.
        val needsLeading = outBuilder.isNotEmpty() && outBuilder.last() == '`'
        val needsTrailing =
            escapeStart + consumedLength < source.length &&
                source[escapeStart + consumedLength] == '`'
        when {
            needsLeading && needsTrailing ->
                outBuilder.append(' ')
            needsLeading ->
                outBuilder.append(' ')
            needsTrailing ->
                outBuilder.append(' ')
            else ->
                outBuilder.append('\n')
        }
    }

    while (index < source.length) {
        // Fences are detected only at a line start and outside inline code. The state changes
        // before the line is copied, so an opening line, including its info string, is copied
        // verbatim by the fence branch.
        if (isAtLineStart(index) && !inInlineCode) {
            val fence = parseLeadingBacktickFence(source.substring(index, lineEndIndex(index)))
            if (fence != null) {
                if (!inFence) {
                    inFence = true
                    fenceTickRun = fence.tickRunLength
                } else if (fence.remainder.isBlank() && fence.tickRunLength >= fenceTickRun) {
                    inFence = false
                }
            }
        }

        // Inside a fence every character, backslashes included, is copied as is.
        if (inFence) {
            out.append(source[index])
            index++
            continue
        }

        // The whole backtick run is consumed at once. Only a run of exactly one tick toggles
        // inline code; longer runs are copied without changing that state.
        if (source[index] == '`') {
            var ticks = 0
            while (index < source.length && source[index] == '`') {
                ticks++
                index++
            }
            if (ticks == 1) {
                inInlineCode = !inInlineCode
            }
            repeat(ticks) { out.append('`') }
            continue
        }

        if (inInlineCode) {
            out.append(source[index])
            index++
            continue
        }

        if (source[index] != '\\') {
            out.append(source[index])
            index++
            continue
        }

        // A backslash as the final character is written out as a single backslash in both modes,
        // and scanning stops.
        if (index == source.lastIndex) {
            if (isStreaming) {
                out.append(source, index, source.length)
            } else {
                out.append('\\')
            }
            break
        }

        // Dispatches on the character after the backslash; every branch advances index past what
        // it consumed.
        when (source[index + 1]) {
            'n' -> {
                appendProseNewlineEscape(out, index)
                index += 2
            }
            't' -> {
                out.append('\t')
                index += 2
            }
            'r' -> {
                // "\r\n" is treated as one newline escape of three characters; a lone "\r" becomes
                // a carriage return.
                if (index + 2 < source.length && source[index + 2] == 'n') {
                    appendProseNewlineEscape(out, index, consumedLength = 3)
                    index += 3
                } else {
                    out.append('\r')
                    index += 2
                }
            }
            '\\' -> {
                // A doubled backslash yields one backslash and consumes both, so literal text
                // "\\n" ends up as a backslash followed by 'n', not a newline.
                out.append('\\')
                index += 2
            }
            'u' -> {
                if (index + 6 <= source.length && isHexRun(source, index + 2, 4)) {
                    // Four hex digits never exceed 0xFFFF, so the value always fits
                    // appendCodePoint's range.
                    val codePoint = source.substring(index + 2, index + 6).toInt(16)
                    out.appendCodePoint(codePoint)
                    index += 6
                } else if (isStreaming) {
                    out.append(source, index, source.length)
                    break
                } else {
                    out.append('\\')
                    out.append('u')
                    index += 2
                }
            }
            'U' -> {
                if (index + 10 <= source.length && isHexRun(source, index + 2, 8)) {
                    // Eight hex digits can exceed Int, so they are parsed as Long. Values above
                    // Character.MAX_CODE_POINT are kept as literal "\U" text.
                    val codePoint = source.substring(index + 2, index + 10).toLong(16)
                    if (codePoint <= Character.MAX_CODE_POINT) {
                        out.appendCodePoint(codePoint.toInt())
                        index += 10
                    } else {
                        out.append('\\')
                        out.append('U')
                        index += 2
                    }
                } else if (isStreaming) {
                    out.append(source, index, source.length)
                    break
                } else {
                    out.append('\\')
                    out.append('U')
                    index += 2
                }
            }
            else -> {
                // Any other escape keeps both characters, so "\*" still reaches CommonMark as an
                // escaped asterisk.
                out.append('\\')
                out.append(source[index + 1])
                index += 2
            }
        }
    }

    return out.toString()
}

/** True when the trimmed line is exactly one inline code span. */
private fun isStandaloneInlineCodeLine(line: String): Boolean {
    // Needs at least two characters, a backtick at both ends and no backtick in between. "`ls -a`"
    // qualifies; "`a` and `b`" does not.
    val t = line.trim()
    if (t.length < 2 || t[0] != '`') return false
    return t.last() == '`' && t.indexOf('`', 1) == t.lastIndex
}

/** Bullet list line (`- `, `* `, `+ `) that is not itself a standalone inline code line. */
private fun isListItemProseLine(line: String): Boolean {
    // Also rejects a line like "- `x`" when its trimmed form is itself a lone code span.
    val t = line.trimStart()
    return (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) &&
        !isStandaloneInlineCodeLine(line)
}

/**
 * Returns true after a blank line, a heading, a line starting with three backticks, a bullet, or
 * an ordered marker such as "3." followed by whitespace or the line end.
 */
private fun prevLineBlocksInlineMerge(line: String): Boolean {
    val t = line.trimStart()
    if (t.isEmpty()) return true
    if (t.startsWith("#")) return true
    if (t.startsWith("```")) return true
    if (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) return true
    // "3. step" blocks the merge, but "3.5 kg" does not, because the dot is followed by a digit.
    if (t.first().isDigit()) {
        var i = 0
        while (i < t.length && t[i].isDigit()) i++
        if (i < t.length && t[i] == '.' && (i + 1 >= t.length || t[i + 1].isWhitespace())) {
            return true
        }
    }
    return false
}

/**
 * Joins a line that is only an inline code span onto the previous line with a space instead
 * of a real newline, so it stays part of that prose or bullet line.
 *
 * No merge happens inside fenced code blocks, after blank lines, after lines ending in a hard
 * break, or onto headings, code-fence lines and ordered list items.
 */
fun collapseRealNewlinesBeforeStandaloneInlineCode(source: String): String {
    // With no newline there is nothing to join.
    if ('\n' !in source) return source
    // split keeps a trailing empty element, so rejoining with one separator per gap keeps the
    // original newline count.
    val lines = source.split('\n')
    if (lines.size < 2) return source

    val out = StringBuilder(source.length)
    var inFence = false
    var fenceTickRun = 3

    // The separator before line i depends on line i-1 and on fence state from the lines before it,
    // so the line right after an opening fence is never merged.
    for (i in lines.indices) {
        if (i > 0) {
            val prevLine = lines[i - 1]
            val nextLine = lines[i]
            // Examples: "Run\n`npm test`" becomes "Run `npm test`" and "- item\n`x`" joins onto
            // the bullet. "# Title\n`x`" stays split, and so does "text  \n`x`" because two
            // trailing spaces mark a hard break.
            if (!inFence &&
                prevLine.isNotBlank() &&
                !prevLine.endsWith("  ") &&
                isStandaloneInlineCodeLine(nextLine) &&
                (!prevLineBlocksInlineMerge(prevLine) || isListItemProseLine(prevLine))
            ) {
                out.append(' ')
            } else {
                out.append('\n')
            }
        }

        val line = lines[i]
        out.append(line)
        // Fence state is updated after the line is written, so it governs the separator before the
        // next line.
        val fence = parseLeadingBacktickFence(line)
        if (fence != null) {
            if (!inFence) {
                inFence = true
                fenceTickRun = fence.tickRunLength
            } else if (fence.remainder.isBlank() && fence.tickRunLength >= fenceTickRun) {
                inFence = false
            }
        }
    }

    return out.toString()
}

/**
 * Returns false if the run would pass the end of source; checks ASCII hex digits in either case.
 */
private fun isHexRun(source: String, start: Int, len: Int): Boolean {
    if (start + len > source.length) return false
    for (k in start until start + len) {
        val c = source[k]
        if (c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F') return false
    }
    return true
}

/**
 * Group 1 is the opening run of three or more backticks and group 2 the info string. Group 3 is
 * the body, and the closing run must repeat group 1 exactly, followed only by whitespace at the
 * end of the text.
 */
private val outerMarkdownFenceRegex =
    Regex("^(`{3,})([^\\n]*)\\n([\\s\\S]*?)\\n\\1\\s*$")

/**
 * Unwraps only when the whole trimmed text is one fence with an empty, "markdown" or "md" info
 * string. "```md\n# Hi\n```" gives "# Hi"; a kotlin fence is returned untouched. With no match,
 * the original untrimmed source is returned.
 */
fun unwrapOuterMarkdownCodeFence(source: String): String {
    val trimmed = source.trim()
    if (trimmed.isEmpty()) return source

    val match = outerMarkdownFenceRegex.find(trimmed) ?: return source
    val fenceInfo = match.groupValues[2].trim().lowercase()
    val isMarkdownFence =
        fenceInfo.isEmpty() || fenceInfo == "markdown" || fenceInfo == "md"
    return if (isMarkdownFence) match.groupValues[3] else source
}

/**
 * Doubles backslashes before turning real line breaks into "\n" text, so escapes already in the
 * text stay distinguishable and each log entry is one line. Output past maxLen is cut and tagged
 * with the raw length.
 */
private fun formatAiChatMarkdownForLog(text: String, maxLen: Int = 4000): String {
    val escaped =
        text
            .replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
    return if (escaped.length <= maxLen) escaped else escaped.take(maxLen) + "…(totalLen=${text.length})"
}

/** Runs the preprocessing steps before parsing and logs each changed stage under [AI_CHAT_MARKDOWN_LOG_TAG]. */
fun markdownForParseInput(source: String, isStreaming: Boolean): String {
    // Order matters: the line-based steps that follow expect the real newlines that unescaping
    // produces. completeIncompleteInlineMarkdown runs only while streaming.
    if (source.isEmpty()) return source
    val unescaped = unescapeAiChatMarkdownEscapes(source, isStreaming)
    val collapsedInlineCode = collapseRealNewlinesBeforeStandaloneInlineCode(unescaped)
    val taskNormalized = normalizeTaskListMarkers(collapsedInlineCode)
    val unwrapped = unwrapOuterMarkdownCodeFence(taskNormalized)
    val closedFence = closeUnclosedCodeFenceIfNeeded(unwrapped)
    val parseInput = if (isStreaming) completeIncompleteInlineMarkdown(closedFence) else closedFence
    // One debug entry per call. Intermediate stages are logged only when they changed the text, so
    // an unchanged stage adds nothing.
    Timber.tag(AI_CHAT_MARKDOWN_LOG_TAG).d(
        buildString {
            append("markdownForParseInput streaming=")
            append(isStreaming)
            append(" rawLen=")
            append(source.length)
            append(" parseLen=")
            append(parseInput.length)
            append('\n')
            append("raw=")
            append(formatAiChatMarkdownForLog(source))
            if (unescaped != source) {
                append('\n')
                append("unescape=")
                append(formatAiChatMarkdownForLog(unescaped))
            }
            if (collapsedInlineCode != unescaped) {
                append('\n')
                append("collapse=")
                append(formatAiChatMarkdownForLog(collapsedInlineCode))
            }
            if (taskNormalized != collapsedInlineCode) {
                append('\n')
                append("taskNorm=")
                append(formatAiChatMarkdownForLog(taskNormalized))
            }
            if (unwrapped != taskNormalized) {
                append('\n')
                append("unwrap=")
                append(formatAiChatMarkdownForLog(unwrapped))
            }
            if (closedFence != unwrapped) {
                append('\n')
                append("fence=")
                append(formatAiChatMarkdownForLog(closedFence))
            }
            append('\n')
            append("parse=")
            append(formatAiChatMarkdownForLog(parseInput))
        },
    )
    return parseInput
}

/**
 * Normalize mis-encoded task markers before CommonMark parsing, line by line:
 * - En/em dash or minus + space → `- `
 * - Bullet or ordered marker + `[ ]` / `[x]` → single-spaced `[ ]` / `[x]` checkbox
 */
fun normalizeTaskListMarkers(source: String): String {
    if (source.isEmpty()) return source

    // Up to three indent characters, one dash-like character and whitespace. The dash is swapped
    // for '-' while indent and spacing are kept, so "– item" becomes "- item".
    val dashLikeBullet = Regex("""^([ \t]{0,3})[\u2013\u2014\u2212\uFF0D－]([ \t]+)(.*)$""")
    // Matches a bullet or an ordered marker of 1 to 9 digits with '.' or ')'. The brackets must be
    // empty, hold blanks including no-break and ideographic spaces, or hold a single x. Example:
    // "1)  [X]task" becomes "1) [x] task", and "- [] a" becomes "- [ ] a".
    val bulletTaskLine =
        Regex(
            """^([ \t]{0,3})([-*+]|\d{1,9}[.)])[ \t]+\[([ \t\u00A0\u3000]*|[xX])\][\t\u00A0\u3000 ]*(.*)$""",
        )
    val out = StringBuilder(source.length + 16)
    var pos = 0

    fun appendLine(line: String) {
        var normalized = line
        // The dash rewrite runs first, so a dash-like task line also passes the checkbox rule.
        dashLikeBullet.matchEntire(normalized)?.let { m ->
            normalized = "${m.groupValues[1]}-${m.groupValues[2]}${m.groupValues[3]}"
        }
        bulletTaskLine.matchEntire(normalized)?.let { m ->
            val indent = m.groupValues[1]
            val bullet = m.groupValues[2]
            val marker = m.groupValues[3]
            val rest = m.groupValues[4].trimStart()
            val checked = marker.any { it.equals('x', ignoreCase = true) }
            val checkbox = if (checked) "[x]" else "[ ]"
            normalized = "$indent$bullet $checkbox $rest"
        }
        out.append(normalized)
    }

    // Lines are rewritten one at a time, and a newline is re-added only where the source had one,
    // so the text's trailing-newline shape is preserved.
    while (pos < source.length) {
        val lineEnd = source.indexOf('\n', pos).let { if (it < 0) source.length else it }
        val rawLine = source.substring(pos, lineEnd)
        appendLine(rawLine)
        if (lineEnd < source.length) {
            out.append('\n')
        }
        pos = if (lineEnd < source.length) lineEnd + 1 else source.length
    }

    return out.toString()
}

/** Parse a single line such as `- [x] text` or `[ ] text` as a task line. */
internal fun parseTaskLineLiteral(raw: String): ParsedTaskLine? {
    // Accepts an optional bullet, dash-like or not, followed by whitespace, then exactly one blank
    // or x between brackets, then non-blank text. "- [x] Buy milk" gives checked "Buy milk". "[ ]"
    // alone, "[]" and ordered markers give null.
    val t = raw.trim()
    if (t.isEmpty() || '[' !in t) return null
    val match =
        Regex(
            """^(?:[-*\u2013\u2014\u2212\uFF0D－+]\s+)?\[([xX \t\u00A0\u3000])][\t\u00A0\u3000 ]*(.+)$""",
        ).matchEntire(t)
            ?: return null
    val text = match.groupValues[2].trim()
    if (text.isEmpty()) return null
    val checked = match.groupValues[1].equals("x", ignoreCase = true)
    return ParsedTaskLine(checked, text)
}

/** Trimmed plain text of the paragraph, with line breaks turned into spaces. */
private fun extractParagraphPlainText(p: Paragraph): String =
    StringBuilder().also { extractParagraphPlainTextWalk(it, p.firstChild) }.toString().trim()

/**
 * Concatenates Text and Code literals and turns breaks into spaces. Any other node contributes the
 * text of its children, so emphasis, link and image text are included.
 */
private fun extractParagraphPlainTextWalk(builder: StringBuilder, node: Node?) {
    var current = node
    while (current != null) {
        when (current) {
            is TextNode -> builder.append(current.literal)
            is Code -> builder.append(current.literal)
            is SoftLineBreak, is HardLineBreak -> builder.append(' ')
            else -> extractParagraphPlainTextWalk(builder, current.firstChild)
        }
        current = current.next
    }
}

/**
 * Two ways qualify: a paragraph that is only one code span holding a task literal, or plain text
 * that parses as a task line. The plain text must also start with "- ", "* ", "+ ", "[ ]", "[x]"
 * in either case, or a dash-like character.
 */
private fun paragraphAsSingleTaskLine(p: Paragraph): ParsedTaskLine? {
    p.firstChild?.let { first ->
        if (first is Code && first.next == null) {
            parseTaskLineLiteral(first.literal)?.let { return it }
        }
    }
    val plain = extractParagraphPlainText(p)
    val parsed = parseTaskLineLiteral(plain) ?: return null
    val trimmed = plain.trimStart()
    if (
        trimmed.startsWith("- ") ||
        trimmed.startsWith("* ") ||
        trimmed.startsWith("+ ") ||
        trimmed.startsWith("[ ]") ||
        trimmed.startsWith("[x]", ignoreCase = true) ||
        trimmed.startsWith("[X]") ||
        trimmed.firstOrNull() in listOf('–', '—', '−', '－', '－')
    ) {
        return parsed
    }
    return null
}

/**
 * When the task-list extension has already consumed the marker, the first paragraph holds just the
 * item text, both parses fail and the trimmed text is returned. When a bracket marker is still
 * present, it is stripped through parseTaskLineLiteral.
 */
private fun taskItemDisplayText(item: ListItem): String {
    val parsed =
        generateSequence(item.firstChild) { it.next }.filterIsInstance<Paragraph>().firstOrNull()?.let { p ->
            extractParagraphPlainText(p)
        }.orEmpty()
    parseTaskLineLiteral(parsed)?.let { return it.text }
    parseTaskLineLiteral("- $parsed")?.let { return it.text }
    return parsed.trim()
}

/**
 * Breadth-first scan over the whole tree. A table or HTML block nested anywhere, even inside a
 * list or quote, sends the entire document to Halilibo Markdown.
 */
private fun documentNeedsHaliliboMarkdown(root: Node): Boolean {
    val stack = ArrayDeque<Node>()
    stack.add(root)
    while (stack.isNotEmpty()) {
        val node = stack.removeFirst()
        if (node is TableBlock || node is HtmlBlock) return true
        var child = node.firstChild
        while (child != null) {
            stack.add(child)
            child = child.next
        }
    }
    return false
}

/**
 * Collects only direct ListItem children, in document order.
 */
private fun collectListItems(list: Node): List<ListItem> =
    buildList {
        var child = list.firstChild
        while (child != null) {
            if (child is ListItem) add(child)
            child = child.next
        }
    }

/**
 * Looks only at the item's direct children for the marker node added by the task-list extension.
 */
private fun taskMarkerOf(item: ListItem): TaskListItemMarker? {
    var child = item.firstChild
    while (child != null) {
        if (child is TaskListItemMarker) return child
        child = child.next
    }
    return null
}

/** Reads a `[ ]` / `[x]` prefix from the text at the start of the item's first paragraph. */
private fun fallbackTaskChecked(item: ListItem): Boolean? {
    // Skips marker nodes, then inspects only the first paragraph, and only when that paragraph
    // starts with a Text node. Any other first block gives null. "[x] done" gives true and "[ ]
    // done" gives false.
    var child = item.firstChild
    while (child != null) {
        when (child) {
            is TaskListItemMarker -> {}
            is Paragraph -> {
                val literal =
                    (child.firstChild as? TextNode)?.literal?.trimStart() ?: return null
                val m =
                    Regex(
                        """^\[([xX \t\u00A0\u3000])][\t\u00A0\u3000 ]*(.*)$""",
                        RegexOption.DOT_MATCHES_ALL,
                    ).matchEntire(literal) ?: return null
                return m.groupValues[1].equals("x", ignoreCase = true)
            }
            else -> return null
        }
        child = child.next
    }
    return null
}

/**
 * Tries four sources in order: the parser's marker node, a bracket prefix in the raw text, then
 * the first paragraph's plain text with and without a "- " prefix. Null means the item is not a
 * task.
 */
private fun listItemTaskChecked(item: ListItem): Boolean? {
    taskMarkerOf(item)?.let { return it.isChecked }
    fallbackTaskChecked(item)?.let { return it }
    val p = generateSequence(item.firstChild) { it.next }.filterIsInstance<Paragraph>().firstOrNull() ?: return null
    val line = extractParagraphPlainText(p)
    parseTaskLineLiteral(line)?.let { return it.checked }
    parseTaskLineLiteral("- $line")?.let { return it.checked }
    return null
}

/**
 * A single task item is enough to render the whole list through AiChatTaskList.
 */
private fun listContainsTaskItems(items: List<ListItem>): Boolean =
    items.any { listItemTaskChecked(it) != null }

/** True when the item's only block is a paragraph holding one inline code span that is not a media filename. */
private fun listItemIsOnlyInlineCode(item: ListItem): Boolean {
    // Ignoring marker nodes, the item must hold exactly one paragraph whose only inline is a Code
    // node. "- `npm install`" qualifies; "- `song.mp3`" and "- run `x`" do not.
    val children = generateSequence(item.firstChild) { it.next }.filter { it !is TaskListItemMarker }.toList()
    if (children.size != 1) return false
    val paragraph = children.first() as? Paragraph ?: return false
    val code = paragraph.firstChild as? Code ?: return false
    if (code.next != null) return false
    return !isMediaFilenameInlineCode(code.literal)
}

/**
 * Stored lowercase; isMediaFilenameInlineCode lowercases the extension before the lookup.
 */
private val mediaFilenameExtensions =
    setOf(
        "m4a",
        "mp3",
        "wav",
        "aac",
        "flac",
        "ogg",
        "amr",
        "3gp",
        "mp4",
        "wma",
    )

/**
 * Example: "Voice Memo (2).m4a" is a media name. ".mp3" fails because the dot is at index 0, and
 * "a.mp3.txt" fails on its extension. Line breaks or backticks anywhere reject the literal.
 */
fun isMediaFilenameInlineCode(literal: String): Boolean {
    val t = literal.trim()
    if (t.isEmpty() || t.any { it == '\n' || it == '\r' || it == '`' }) return false
    val dot = t.lastIndexOf('.')
    if (dot <= 0 || dot >= t.lastIndex) return false
    val ext = t.substring(dot + 1).lowercase()
    if (ext !in mediaFilenameExtensions) return false
    val base = t.substring(0, dot)
    if (base.isBlank()) return false
    return base.all { it.isLetterOrDigit() || it == ' ' || it == '_' || it == '-' || it == '(' || it == ')' || it == '.' || it == '\'' }
}

/**
 * A 14dp rounded square. When checked, it is filled with PrimaryBlue and shows a white 10dp check;
 * when unchecked, it shows the glass fill with a faded TextPrimary border. The icon has no content
 * description of its own.
 */
@Composable
private fun TaskListCheckbox(checked: Boolean) {
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier =
            Modifier
                .size(14.dp)
                .background(
                    if (checked) PrimaryBlue else MarkdownGlassBackground,
                    shape,
                )
                .border(
                    width = 1.dp,
                    color = if (checked) PrimaryBlue else TextPrimary.copy(alpha = 0.55f),
                    shape = shape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Checkbox and text sit side by side 6dp apart on a clipped glass background. The same chip serves
 * block-level tasks and inline-content tasks.
 */
@Composable
private fun TaskLineChip(checked: Boolean, text: String) {
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                .background(MarkdownGlassBackground)
                .padding(horizontal = 4.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskListCheckbox(checked = checked)
        androidx.compose.material3.Text(
            text = text,
            color = TextPrimary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Items with a task state become chips built from their first paragraph's text, so other blocks
 * inside such an item are not drawn. Items without a task state render as ordinary blocks.
 */
@Composable
private fun AiChatTaskList(scope: RichTextScope, list: List<ListItem>, onLink: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (item in list) {
            val checked = listItemTaskChecked(item)
            if (checked != null) {
                TaskLineChip(checked = checked, text = taskItemDisplayText(item))
            } else {
                visitBlockSiblings(scope, item.firstChild, onLink)
            }
        }
    }
}

/** Media filenames stay plain text; task literals become a checkbox chip; other code becomes a monospace chip. */
private fun RichTextString.Builder.appendInlineCode(literal: String) {
    if (isMediaFilenameInlineCode(literal)) {
        append(literal)
        return
    }

    // A code span like "`[x] done`" becomes an inline checkbox chip instead of monospace text.
    val taskLine = parseTaskLineLiteral(literal)
    if (taskLine != null) {
        val text = taskLine.text
        val checked = taskLine.checked
        // alternateText carries one of two box characters, chosen by checked, followed by the task
        // text.
        val display = (if (checked) "\u2611 " else "\u2610 ") + text
        // The space reserved in the text line is estimated from character count, not measured. For
        // "done" it is 14dp + 6dp + 4 × 8sp + 8dp wide and max(14dp, 15sp) + 2dp tall.
        appendInlineContent(
            alternateText = display,
            content = InlineContent(
                initialSize = {
                    val cb = 14.dp.roundToPx()
                    val gap = 6.dp.roundToPx()
                    val endPadding = 8.dp.roundToPx()
                    val verticalPadding = 2.dp.roundToPx()
                    val charWidth = 8.sp.roundToPx()
                    IntSize(
                        width = cb + gap + (text.length * charWidth).coerceAtLeast(charWidth) + endPadding,
                        height = maxOf(cb, 15.sp.roundToPx()) + verticalPadding,
                    )
                },
            ) {
                TaskLineChip(checked = checked, text = text)
            },
        )
        return
    }

    // The reserved width is characters × 9sp plus 8dp, so "ls" reserves 2 × 9sp + 8dp.
    // coerceAtLeast keeps an empty literal one character wide.
    appendInlineContent(
        alternateText = literal,
        content = InlineContent(
            initialSize = {
                val horizontalPadding = 8.dp.roundToPx()
                val verticalPadding = 2.dp.roundToPx()
                val charWidth = 9.sp.roundToPx()
                IntSize(
                    width = (literal.length * charWidth).coerceAtLeast(charWidth) + horizontalPadding,
                    height = 16.sp.roundToPx() + verticalPadding,
                )
            },
        ) {
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                        .background(MarkdownGlassBackground)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                androidx.compose.material3.Text(
                    text = literal,
                    style =
                        TextStyle(
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 20.sp,
                        ),
                )
            }
        },
    )
}

/**
 * Recursive walk over sibling inline nodes. Each pushFormat is matched by pop after its children,
 * so formatting covers only that span and nests, for example bold inside a link. Soft breaks join
 * wrapped lines with a space; hard breaks keep a newline.
 */
private fun RichTextString.Builder.appendPhrasing(first: Node?, onLink: (String) -> Unit) {
    var child = first
    while (child != null) {
        when (child) {
            is TextNode -> append(child.literal)
            is Code -> appendInlineCode(child.literal)
            is SoftLineBreak -> append(" ")
            is HardLineBreak -> append("\n")
            is Emphasis -> {
                val h = pushFormat(RichTextString.Format.Italic)
                appendPhrasing(child.firstChild, onLink)
                pop(h)
            }
            is StrongEmphasis -> {
                val h = pushFormat(RichTextString.Format.Bold)
                appendPhrasing(child.firstChild, onLink)
                pop(h)
            }
            is Strikethrough -> {
                val h = pushFormat(RichTextString.Format.Strikethrough)
                appendPhrasing(child.firstChild, onLink)
                pop(h)
            }
            is Link -> {
                val dest = child.destination.orEmpty()
                // The link carries dest; a link without a destination gets an empty string. Taps
                // are handled by the rich text's link handling.
                val h = pushFormat(RichTextString.Format.Link(dest))
                appendPhrasing(child.firstChild, onLink)
                pop(h)
            }
            is Image -> append("[image]")
            else -> { /* other inline nodes are not rendered */ }
        }
        child = child.next
    }
}

/**
 * Builds a fresh RichTextString from the paragraph's inline children; nothing is shared between
 * calls.
 */
private fun buildParagraphRichText(p: Paragraph, onLink: (String) -> Unit): RichTextString =
    RichTextString.Builder().apply { appendPhrasing(p.firstChild, onLink) }.toRichTextString()

private fun buildHeadingRichText(h: HeadingNode, onLink: (String) -> Unit): RichTextString =
    RichTextString.Builder().apply { appendPhrasing(h.firstChild, onLink) }.toRichTextString()

/**
 * Reads next before rendering each block and then renders the siblings in order.
 */
@Composable
private fun visitBlockSiblings(scope: RichTextScope, node: Node?, onLink: (String) -> Unit) {
    var child = node
    while (child != null) {
        val next = child.next
        AiChatRenderBlock(scope, child, onLink)
        child = next
    }
}

@Composable
private fun AiChatRenderBlock(scope: RichTextScope, node: Node, onLink: (String) -> Unit) {
    when (node) {
        is Paragraph -> {
            // A paragraph that is only a task-literal code span goes through rich text, so
            // appendInlineCode draws it as an inline chip. Checking this first keeps
            // paragraphAsSingleTaskLine from turning it into a block chip.
            val onlyCode = node.firstChild as? Code
            if (onlyCode != null && onlyCode.next == null && parseTaskLineLiteral(onlyCode.literal) != null) {
                scope.Text(buildParagraphRichText(node, onLink))
                return
            }
            // Any other paragraph whose text reads as a task line becomes a block chip instead of
            // text.
            paragraphAsSingleTaskLine(node)?.let { task ->
                TaskLineChip(checked = task.checked, text = task.text)
                return
            }
            scope.Text(buildParagraphRichText(node, onLink))
        }
        is HeadingNode -> scope.Heading(node.level.coerceIn(1, 6)) {
            // The level, clamped to 1..6 just above, picks the heading style; the heading()
            // semantics lets accessibility services jump between headings.
            Text(
                buildHeadingRichText(node, onLink),
                modifier = Modifier.semantics { heading() },
            )
        }
        is BlockQuoteNode -> scope.BlockQuote {
            // Children render with the quote's own scope so that they take its styling.
            visitBlockSiblings(this, node.firstChild, onLink)
        }
        is BulletList -> {
            // A bullet list is drawn in one of three ways. Task lists get chips. Lists whose items
            // are all lone code spans get a plain 8dp-spaced column without bullets. Anything else
            // is a formatted unordered list. isNotEmpty is needed because all() is true for an
            // empty list.
            val items = collectListItems(node)
            when {
                listContainsTaskItems(items) -> AiChatTaskList(scope, items, onLink)
                items.isNotEmpty() && items.all { listItemIsOnlyInlineCode(it) } -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (item in items) {
                            visitBlockSiblings(scope, item.firstChild, onLink)
                        }
                    }
                }
                else -> scope.FormattedList(ListType.Unordered, items) { item ->
                    visitBlockSiblings(this, item.firstChild, onLink)
                }
            }
        }
        is OrderedList -> {
            // Ordered lists have only the task-chip and formatted-list variants.
            val items = collectListItems(node)
            if (listContainsTaskItems(items)) {
                AiChatTaskList(scope, items, onLink)
            } else {
                scope.FormattedList(ListType.Ordered, items) { item ->
                    visitBlockSiblings(this, item.firstChild, onLink)
                }
            }
        }
        is ThematicBreak -> scope.HorizontalRule()
        is FencedCodeBlock -> {
            // The info string is ignored. When every non-blank line is a task literal, the block
            // becomes a column of chips. An empty block has no task lines and falls through to
            // CodeBlock with an empty string.
            val literal = node.literal.trim()
            val lines = literal.lines().filter { it.isNotBlank() }
            val taskLines = lines.mapNotNull { parseTaskLineLiteral(it) }
            if (taskLines.isNotEmpty() && taskLines.size == lines.size) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (task in taskLines) {
                        TaskLineChip(checked = task.checked, text = task.text)
                    }
                }
            } else {
                scope.CodeBlock(literal)
            }
        }
        is IndentedCodeBlock -> scope.CodeBlock(node.literal.trim())
        is ListItem -> visitBlockSiblings(scope, node.firstChild, onLink)
        else -> { /* other blocks are not rendered */ }
    }
}

/**
 * Renders CommonMark/GFM AI chat content with a custom block renderer built on commonmark nodes.
 *
 * Documents with tables or raw HTML fall back to Halilibo [Markdown] so those blocks are not dropped.
 */
@Composable
fun RichTextScope.AiChatMarkdown(content: String, isStreaming: Boolean = false) {
    // Links open through the platform URI handler supplied by composition.
    val uriHandler = LocalUriHandler.current
    val onLink: (String) -> Unit = { url -> uriHandler.openUri(url) }
    // Preprocessing reruns only when content or the streaming flag changes. While streaming,
    // markdownForParseInput is used; finished messages go through
    // AiChatMarkdownPreprocessor.prepareForParsing.
    val parseInput =
        remember(content, isStreaming) {
            if (isStreaming) {
                markdownForParseInput(content, isStreaming = true)
            } else {
                AiChatMarkdownPreprocessor.prepareForParsing(content, isStreaming = false)
            }
        }
    // Re-parsed only when the preprocessed text changes.
    val doc = remember(parseInput) { aiChatMarkdownParser.parse(parseInput) as Document }

    // Halilibo Markdown gets the same preprocessed string and parses it again itself; it does not
    // reuse doc.
    if (documentNeedsHaliliboMarkdown(doc)) {
        Markdown(parseInput)
    } else {
        visitBlockSiblings(this, doc.firstChild, onLink)
    }
}
