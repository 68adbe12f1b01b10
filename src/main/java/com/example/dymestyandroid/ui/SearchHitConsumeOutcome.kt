/*
 * Result of applying a search hit: seek transcript, show summary, wait, or ignore.
 */
package com.example.dymestyandroid.ui

/** 搜索命中高亮的处理结果 */
internal sealed class SearchHitConsumeOutcome {
    data class ConsumedTranscript(val seekMs: Int) : SearchHitConsumeOutcome()
    data object ConsumedSummary : SearchHitConsumeOutcome()
    data object Defer : SearchHitConsumeOutcome()
    data object Skip : SearchHitConsumeOutcome()
}
