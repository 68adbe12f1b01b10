/*
 * Mind map tree attached to a summary, headed by a single root node.
 */
package com.example.dymestyandroid.api

data class SummaryMindMap(
    val version: Int = 1,
    val title: String? = null,
    val root: SummaryMindMapNode? = null
)
