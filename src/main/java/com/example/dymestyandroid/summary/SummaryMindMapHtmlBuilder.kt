package com.example.dymestyandroid.summary

import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.SummaryMindMapNode
import com.example.dymestyandroid.api.flattenedBranches

/**
 * Builds a self-contained SVG mind map (no web fonts / no external CSS) wrapped in an HTML page.
 */
object SummaryMindMapHtmlBuilder {

    /**
     * Colors cycle by index, so the eighth branch (index 7) reuses the first color.
     */
    private val BRANCH_COLORS = listOf(
        "#2563EB",
        "#16A34A",
        "#EA580C",
        "#DC2626",
        "#9333EA",
        "#0891B2",
        "#65A30D"
    )

    /** Strips leading Chinese serial markers such as 一、 to avoid duplicate numbering beside SVG. */
    fun formatBranchLabel(index: Int, label: String): String {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return trimmed
        // "一、要点" becomes "要点" and "12、结论" becomes "结论"; only one marker at the very start is
        // removed.
        val stripped = NUMERAL_PREFIX.replace(trimmed, "").trim()
        // A label that is only a marker, such as "三、", keeps its original text rather than
        // becoming empty.
        return stripped.ifEmpty { trimmed }
    }

    private val NUMERAL_PREFIX = Regex("^(?:[一二三四五六七八九十]+|\\d+)、")

    fun buildHtml(mindMap: SummaryMindMap): String {
        // The map title wins; the root label is used only when the title is null or blank.
        val rootLabel = mindMap.title?.trim().orEmpty().ifBlank {
            mindMap.root?.label?.trim().orEmpty()
        }
        val branches: List<SummaryMindMapNode> = mindMap.root?.flattenedBranches().orEmpty()
        val sb = StringBuilder(
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" +
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"800\" height=\"400\">"
        )
        if (rootLabel.isNotBlank()) {
            sb.append(
                "<text x=\"20\" y=\"30\" font-size=\"16\" font-weight=\"600\">${rootLabel.escapeHtml()}</text>"
            )
        }
        var top = 0
        branches.forEachIndexed { idx, branch ->
            val color = BRANCH_COLORS[idx % BRANCH_COLORS.size]
            // Each branch takes a row of at least 60 units, taller when its children need more room:
            // branch 0 has its curve at y=60 and label at y=65.
            val ay = top + 60
            val branchLabel = formatBranchLabel(idx, branch.label)
            sb.append(
                "<path d=\"M 40 $ay C 80 $ay, 100 ${top + 50}, 140 $ay\" stroke=\"$color\" fill=\"none\" stroke-width=\"2\"/>"
            )
            sb.append(
                "<text x=\"150\" y=\"${top + 65}\" font-size=\"14\" fill=\"$color\">${branchLabel.escapeHtml()}</text>"
            )
            branch.children.forEachIndexed { childIdx, child ->
                val childY = childIdx * 18 + ay
                sb.append(
                    "<text x=\"280\" y=\"$childY\" font-size=\"13\" fill=\"#4B5563\">${child.label.escapeHtml()}</text>"
                )
            }
            top += maxOf(60, branch.children.size * 18 + 6)
        }
        sb.append("</svg></body></html>")
        return sb.toString()
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped
     * twice.
     */
    private fun String.escapeHtml(): String =
        replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
}
