/*
 * True only for commonmark Paragraph nodes; null and other node types yield false.
 */
package com.example.dymestyandroid.ui.ai

import org.commonmark.node.Paragraph

internal object TaskItemDisplayTextParagraphFilter : (Any?) -> Boolean {
    override fun invoke(node: Any?) = node is Paragraph
}
