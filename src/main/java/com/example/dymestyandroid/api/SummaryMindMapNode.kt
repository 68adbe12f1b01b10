/*
 * A tree node whose type string ("branch" or "item") decides how the mind map helpers treat it.
 */
package com.example.dymestyandroid.api

data class SummaryMindMapNode(
    val id: String = "",
    val label: String = "",
    val type: String = "",
    val children: List<SummaryMindMapNode> = emptyList()
)
