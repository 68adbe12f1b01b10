/*
 * Cleanup run when a Compose effect leaves the translation history detail screen. It stops audio
 * presigning for the history id, then logs a page-leave event only when the id is positive.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel

/** 离开详情页：停音频预签 + 打点。 */
internal class RecordHistoryDisposable(
    private val viewModel: RecordHistoryViewModel,
    private val historyId: Long?,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // This call runs for any id, including null.
        viewModel.stopTranslationAudioPresignOnLeave(historyId)
        // A null id becomes -1, so null, zero and negative ids all skip the analytics event.
        if ((historyId ?: -1L) > 0L) {
            DetailAnalytics.logTranslation(
                context,
                AnalyticsActions.Page.leave("TranslationDetailViewController")
            )
        }
    }
}
