/*
 * Summary poll outcome: optional summary and mind map, with timeout and failure flags.
 */
package com.example.dymestyandroid.api

data class AsyncSummaryPollResult(
    val summary: String? = null,
    val mindMap: SummaryMindMap? = null,
    val mindMapStatus: String? = null,
    val timedOut: Boolean = false,
    val failed: Boolean = false
)
