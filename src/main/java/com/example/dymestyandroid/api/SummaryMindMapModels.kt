/*
 * Helpers that decide whether a mind map has content to draw, and which child nodes count as
 * branches.
 */
package com.example.dymestyandroid.api

fun SummaryMindMap.isRenderable(): Boolean {
    // A map is renderable when its root label is non-blank, or any child is a branch or a labelled
    // item.
    val rootNode = root ?: return false
    if (rootNode.label.trim().isNotEmpty()) return true
    return rootNode.children.any { child ->
        child.type.equals("branch", ignoreCase = true) ||
            (child.type.equals("item", ignoreCase = true) && child.label.trim().isNotEmpty())
    }
}

fun SummaryMindMapNode.flattenedBranches(): List<SummaryMindMapNode> {
    // Keeps branches, plus items that have children of their own; type matching ignores case.
    return children.filter { child ->
        child.type.equals("branch", ignoreCase = true) ||
            (child.type.equals("item", ignoreCase = true) && child.children.isNotEmpty())
    }
}
