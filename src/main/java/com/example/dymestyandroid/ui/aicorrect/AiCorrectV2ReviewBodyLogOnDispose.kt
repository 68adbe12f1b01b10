/*
 * When the review effect is disposed, logs two analytics steps in a fixed order: the individual
 * replace count from the collected stats, then a page-leave event tagged with the server record id
 * and local recording id.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics

internal class AiCorrectV2ReviewBodyLogOnDispose(
    private val context: Context,
    private val replaceStats: AiCorrectV2ReplaceStats,
    private val id: String,
    private val localRecordingId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // usedReplaceAll and individualReplaceCount are read when dispose runs, not when this
        // object is built.
        logAiCorrectIndividualReplaceCountIfNeeded(
            context,
            replaceStats.usedReplaceAll,
            replaceStats.individualReplaceCount,
        )
        // The extras map holds only strings, so the local recording id is converted with toString,
        // e.g. 42L becomes "42".
        DetailAnalytics.logAiCorrectReview(
            context = context,
            action = AnalyticsActions.Page.leave("AICorrectReviewViewController"),
            ext = mapOf(
                "server_record_id" to id,
                "local_recording_id" to localRecordingId.toString(),
            ),
        )
    }
}
