/*
 * Runs when the history detail effect leaves composition: it stops translation audio presigning
 * for the record and logs a page-leave analytics event.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.ui.viewmodel.RecordHistoryViewModel

private class HistoryDisposable(
    private val viewModel: RecordHistoryViewModel,
    private val historyId: Long?,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopTranslationAudioPresignOnLeave(historyId)
        // The leave event is logged only for positive ids, so null or 0 skips analytics, while the
        // presign stop always runs.
        if (historyId != null && historyId > 0L) {
            DetailAnalytics.logTranslation(
                context,
                AnalyticsActions.Page.leave("TranslationDetailViewController")
            )
        }
    }
}
