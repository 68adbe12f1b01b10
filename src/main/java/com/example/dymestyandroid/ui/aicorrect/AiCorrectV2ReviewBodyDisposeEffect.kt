/*
 * Compose dispose result for the review body: when it leaves composition, it logs the individual
 * replace count if needed and then a page-leave event that carries the server record id and the
 * local recording id.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics

private class AiCorrectV2ReviewBodyDisposeEffect(
    private val context: Context,
    private val replaceStats: AiCorrectV2ReplaceStats,
    private val id: String,
    private val localRecordingId: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // The stats are read at dispose time, so they include every replacement counted during the
        // session.
        logAiCorrectIndividualReplaceCountIfNeeded(
            context = context,
            usedReplaceAll = replaceStats.usedReplaceAll,
            individualReplaceCount = replaceStats.individualReplaceCount,
        )
        DetailAnalytics.logAiCorrectReview(
            context,
            AnalyticsActions.Page.leave("AICorrectReviewViewController"),
            extras = mapOf(
                "server_record_id" to id,
                "local_recording_id" to localRecordingId.toString(),
            ),
        )
    }
}
