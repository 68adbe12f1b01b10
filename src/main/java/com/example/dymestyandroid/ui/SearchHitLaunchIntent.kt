package com.example.dymestyandroid.ui

/**
 * 搜索命中后的定位意图：转录字段或 AI 摘要字段。
 */
sealed class SearchHitLaunchIntent {
    /**
     * directSeekMs defaults to null; AiSummaryField carries no offsets at all.
     */
    data class TranscriptField(
        val snippetOffsetInField: Int,
        val highlightStartInSnippet: Int?,
        val directSeekMs: Int? = null,
    ) : SearchHitLaunchIntent()

    data object AiSummaryField : SearchHitLaunchIntent()
}
