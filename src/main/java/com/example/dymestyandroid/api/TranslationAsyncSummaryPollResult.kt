package com.example.dymestyandroid.api

/**
 * Final metadata after polling async summary completion.
 */
data class TranslationAsyncSummaryPollResult(
    val summary: String? = null,
    val mindMap: SummaryMindMap? = null,
    val mindMapStatus: String? = null,
    val fileName: String? = null,
    val filenameUpdated: Int = 0,
    val timedOut: Boolean = false,
    val failed: Boolean = false,
)
