/*
 * Turns chat message text into either parser input or plain display text. Parser input is produced
 * by markdownForParseInput, which also receives the streaming flag. The plain path runs in a fixed
 * order: decode a few HTML entities, turn CRLF, CR and <br> tags into newlines, unwrap closed code
 * fences, then strip inline markup.
 */
package com.example.dymestyandroid.ui.ai

internal object AiChatMarkdownPreprocessor {
    fun prepareForParsing(
        text: String,
        isStreaming: Boolean = false,
    ): String = markdownForParseInput(text, isStreaming)

    fun plainDisplayText(text: String): String {
        if (text.isEmpty()) {
            return text
        }
        // Entities are decoded before normalizing so an escaped "&lt;br&gt;" still becomes a
        // newline.
        val unescaped = decodeHtmlEntities(text)
        val normalized = normalizeOutputText(unescaped)
        // Only closed ``` pairs match, so an unterminated fence, such as one still streaming, is
        // left as typed.
        val withoutFences = stripCompleteFencedCodeBlocks(normalized)
        return stripInlineMarkdown(withoutFences)
    }

    private fun decodeHtmlEntities(text: String): String {
        if (!text.contains('&')) {
            return text
        }
        return text
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
    }

    private fun normalizeOutputText(text: String): String {
        var normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        normalized = normalized.replace(Regex("(?i)<br\\s*/?>"), "\n")
        return normalized
    }

    private fun stripCompleteFencedCodeBlocks(text: String): String {
        // For example "```kt\nval x\n```" becomes "\nval x\n"; the info string after the opening
        // fence is dropped.
        return text.replace(Regex("```[^\\n]*\\n([\\s\\S]*?)```")) { match ->
            val body = match.groupValues[1].trimEnd()
            if (body.isEmpty()) {
                "\n"
            } else {
                "\n$body\n"
            }
        }
    }

    private fun stripInlineMarkdown(text: String): String {
        var stripped = text.replace(Regex("`([^`]+)`"), "$1")
        // Bold runs before italic, because the single-star rule alone would turn "**a**" into
        // "*a*".
        stripped = stripped.replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
        stripped = stripped.replace(Regex("\\*([^*]+)\\*"), "$1")
        // A link "[text](url)" keeps only "text".
        stripped = stripped.replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")
        return stripped
    }
}
