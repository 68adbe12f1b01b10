/*
 * The collected summary text, plus an optional mind map and a mind-map failure flag.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SummaryMindMap

data class SummaryStreamCollectResult(
    val summary: String,
    val mindMap: SummaryMindMap? = null,
    val mindMapFailed: Boolean = false,
)
