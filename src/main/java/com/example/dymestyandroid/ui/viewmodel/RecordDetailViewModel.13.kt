package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SummaryStatusOnce

/**
 * Extends AndroidViewModel so it can use the Application context, which outlives any Activity; the
 * nested data classes carry restored record and summary state between steps.
 */
class RecordDetailViewModel(application: Application) : AndroidViewModel(application) {

    /** Restored record state: summary, server id, language, stage and generation flags. */
    internal data class RestoreGroupBResult(
        val recordSummary: String,
        val serverRecordId: Long,
        val summaryLanguageCode: String?,
        val loadState: ProcessingStage,
        val haveGenerated: Boolean,
        val isWaitLoadSegments: Boolean
    )

    /**
     * Restored summary text together with an optional status result.
     * [statusOnce] may be `null`.
     */
    private data class RestoreSummaryFetch(
        val summaryText: String?,
        val statusOnce: SummaryStatusOnce?
    )
}
