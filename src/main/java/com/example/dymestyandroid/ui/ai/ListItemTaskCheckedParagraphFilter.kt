/*
 * Matches any node that is a commonmark Paragraph; null and every other node give false.
 */
package com.example.dymestyandroid.ui.ai

import org.commonmark.node.Paragraph

internal object ListItemTaskCheckedParagraphFilter : (Any?) -> Boolean {
    override fun invoke(node: Any?) = node is Paragraph
}
