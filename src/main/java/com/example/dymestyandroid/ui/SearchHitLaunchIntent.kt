/*
 * Turns a global search match into a launch intent, opens record detail with it through
 * RecordingSessionGate, and later decides on the detail page whether that intent can be applied
 * yet. toSearchHitLaunchIntent picks transcript or summary by the match's field name.
 * evaluateSearchHitConsume returns Skip or Defer until the record and its segments are loaded,
 * then yields a seek time clamped to the duration.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.recorder.RecordingSessionGate

/**
 * 搜索命中后的定位意图：转录字段或 AI 摘要字段。
 */
sealed class SearchHitLaunchIntent {
    data class TranscriptField(
        val snippetOffsetInField: Int,
        val highlightStartInSnippet: Int?,
        val directSeekMs: Int? = null,
    ) : SearchHitLaunchIntent()

    data object AiSummaryField : SearchHitLaunchIntent()
}

const val SEARCH_HIT_NAV_DETAIL = "SearchHitNav/Detail"
const val SEARCH_HIT_NAV_LIST = "SearchHitNav/List"

/**
 * 将全局搜索当前命中项转为启动意图；无法定位时返回 null。
 * 高亮仅为 snippet 内字符区间时，改用 [snippetOffsetInField] 与首个高亮起点定位。
 */
fun UserContentSearchFieldMatchResp.toSearchHitLaunchIntent(): SearchHitLaunchIntent? {
    val snip = snippet.orEmpty()
    val hl = highlights?.firstOrNull()
    // Field names are trimmed and lowercased, so " Transcript " matches; a null or unknown field
    // gives null.
    return when (field?.trim()?.lowercase()) {
        "transcript", "content" -> {
            if (hl != null &&
                hl.start != null &&
                !highlightsAreSnippetOnlyCharBounds(snip, hl)
            ) {
                // The highlight start becomes directSeekMs, floored at 0; offset and snippet start
                // are left as 0 and null.
                SearchHitLaunchIntent.TranscriptField(
                    0,
                    null,
                    hl.start!!.coerceAtLeast(0),
                )
            } else {
                // Otherwise locating needs the field offset; without it the hit cannot be placed,
                // so null.
                val off = snippetOffsetInField ?: return null
                SearchHitLaunchIntent.TranscriptField(
                    off,
                    hl?.start,
                )
            }
        }
        "summary" -> SearchHitLaunchIntent.AiSummaryField
        else -> null
    }
}

fun navigateToRecordDetail(
    context: Context,
    navController: NavHostController,
    recordId: Long,
    searchIntent: SearchHitLaunchIntent? = null,
): Boolean {
    return RecordingSessionGate.tryNavigateToRecordDetail(
        context,
        navController,
        recordId,
        searchIntent,
    )
}

/** 判断详情页当前能否消费搜索命中意图；数据未就绪时延后。 */
internal fun evaluateSearchHitConsume(
    intent: SearchHitLaunchIntent?,
    isEditing: Boolean,
    emptyRecordState: Boolean,
    transcribeSegments: List<Segment>,
    isWaitLoadSegments: Boolean,
    durationMs: Int,
    isGetRecord: Boolean,
): SearchHitConsumeOutcome {
    if (intent == null) return SearchHitConsumeOutcome.Skip
    // Skip checks run before the loading check, so editing or an empty record drops the intent
    // even before the record arrives.
    if (isEditing || emptyRecordState) return SearchHitConsumeOutcome.Skip
    if (!isGetRecord) return SearchHitConsumeOutcome.Defer
    return when (intent) {
        is SearchHitLaunchIntent.AiSummaryField -> SearchHitConsumeOutcome.ConsumedSummary
        is SearchHitLaunchIntent.TranscriptField -> {
            if (transcribeSegments.isEmpty() || isWaitLoadSegments) {
                return SearchHitConsumeOutcome.Defer
            }
            val seekMs = seekMsForTranscriptSearchIntent(intent, transcribeSegments)
                ?: return SearchHitConsumeOutcome.Defer
            // 有时长时留出末尾 10ms，避免直接定位到结尾
            val clamped = if (durationMs > 0) {
                // Example: durationMs 5000 and seekMs 6000 give 4990; durationMs 5 gives an upper
                // bound of 0, so any seek becomes 0.
                seekMs.coerceIn(0, (durationMs - 10).coerceAtLeast(0))
            } else {
                seekMs.coerceAtLeast(0)
            }
            SearchHitConsumeOutcome.ConsumedTranscript(clamped)
        }
    }
}
