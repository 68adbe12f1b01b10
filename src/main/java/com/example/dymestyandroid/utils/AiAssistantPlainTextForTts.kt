/*
 * Turns assistant Markdown into plain text in two ways: a flattened single line for speech and a
 * line-structured text for copying. Both first run the input through markdownForParseInput and
 * then strip syntax with ordered regex replacements.
 */
package com.example.dymestyandroid.utils

import com.example.dymestyandroid.ui.ai.markdownForParseInput

/**
 * 去掉 Markdown 标记后再交给系统 TTS
 */
object AiAssistantPlainTextForTts {
    fun plainTextForTts(markdown: String): String {
        var s = markdownForParseInput(markdown, false)
        // Whole fenced blocks are removed before single backticks are, so the code inside them is
        // never spoken.
        s = Regex("```[\\s\\S]*?```").replace(s, " ")
        s = Regex("`+").replace(s, " ")
        s = Regex("\\[([^]]+)]\\([^)]+\\)").replace(s, "$1")
        // Hyphens inside words also become spaces, for example "e-mail" becomes "e mail".
        s = Regex("[#>*_\\-]{1,}").replace(s, " ")
        s = Regex("\\s+").replace(s, " ")
        return s.trim()
    }

    /**
     * 去掉围栏与行内 code 标记、链接转为「文字 (URL)」、
     * 标题/强调/列表等可读化，用于复制。
     */
    fun formattedPlainForCopy(markdown: String): String {
        if (markdown.isBlank()) return ""
        var s = markdownForParseInput(markdown, false).replace("\r\n", "\n")
        // 围栏代码保留内容
        s =
            Regex("```[^\\n]*\\n([\\s\\S]*?)```").replace(s) { m ->
                "\n\n" + m.groupValues[1].trimEnd() + "\n\n"
            }
        // 内联 `code` -> 内容
        s = Regex("`([^`]+)`").replace(s) { it.groupValues[1] }
        // [text](url) -> text (url)
        s =
            Regex("\\[([^]]+)]\\(([^)]+)\\)").replace(s) { m ->
                val t = m.groupValues[1].trim()
                val u = m.groupValues[2].trim()
                // A URL made only of spaces trims to empty, so "[a]( )" becomes just "a".
                if (u.isEmpty()) t else "$t ($u)"
            }
        s = Regex("(?m)^#{1,6}\\s+").replace(s, "")
        s = Regex("\\*\\*([^*]+)\\*\\*").replace(s, "$1")
        s = Regex("__([^_]+)__").replace(s, "$1")
        s =
            Regex("(?m)^\\s*[-*+]\\s+").replace(s, "\u2022 ")
        s =
            Regex("(?m)^\\s*(\\d+)\\.\\s+").replace(s) { m ->
                "${m.groupValues[1]}. "
            }
        s =
            Regex("(?m)^[-*_]{3,}\\s*$").replace(s, "")
        s =
            s.split("\n").joinToString("\n") { it.trimEnd() }
        s = s.replace(Regex("[ \\t]+"), " ")
        // Three or more newlines, such as those added around code blocks, collapse to a single
        // blank line.
        s = s.replace(Regex("\n{3,}"), "\n\n")
        return s.trim()
    }
}
