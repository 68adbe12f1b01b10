/*
 * A single summary status snapshot: a required status, with summary, language, mind map, mind-map
 * status and mode optional.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SummaryMindMap

data class SummaryStatusOnce(
    val status: String,
    val summary: String?,
    val language: String? = null,
    val mindMap: SummaryMindMap? = null,
    val mindMapStatus: String? = null,
    /** 编排模式：plan / direct / null */
    val pipelineMode: String? = null,
)
