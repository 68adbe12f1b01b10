package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.inferSummaryLanguageFromText
import com.example.dymestyandroid.ui.normalizeSpaces
import com.example.dymestyandroid.ui.resolveSummaryLanguageFromServer
import com.example.dymestyandroid.ui.summaryUiLanguageOrDefault
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

@HiltViewModel
class RecordDetailViewModel @Inject constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {

    private companion object {
        const val AI_TAG = "RecordDetailAiSummary"
    }

    /**
     * The ViewModel cannot be built without "recordId" in saved state; error() throws
     * IllegalStateException.
     */
    private val recordId: Long =
        savedStateHandle.get<Long>("recordId") ?: error("recordId is required")

    /**
     * After a restore, returns the finished summary if the server already has one, or waits for a
     * pending one that this device started itself. A summary is never started from here.
     */
    private suspend fun fetchOrKickSummaryAfterRestore(uploadId: String, source: String): RestoreSummaryFetch {
        // A null status falls through both checks and ends with a null summary.
        val sumStatus: SummaryStatusOnce? = withContext(Dispatchers.IO) {
            loadSummaryStatusOnce(uploadId)
        }
        Timber.tag(AI_TAG).d(
            "%s",
            "fetchOrKickSummaryAfterRestore source=$source opId=$uploadId status=${sumStatus?.status}" +
                " summaryLen=${sumStatus?.summary?.length ?: 0}" +
                " localTriggered=${hasLocalSummaryTriggered(uploadId)}",
        )
        // A "done" status with a blank summary counts as no summary and falls through.
        if (sumStatus != null && sumStatus.status == "done" && !sumStatus.summary.isNullOrBlank()) {
            return RestoreSummaryFetch(sumStatus.summary, sumStatus)
        }
        // A pending summary is polled only when this device started it. A pending one started
        // elsewhere falls through and returns no text.
        if (sumStatus != null && sumStatus.status == "pending" && hasLocalSummaryTriggered(uploadId)) {
            return RestoreSummaryFetch(pollPendingSummaryUntilDone(uploadId), sumStatus)
        }
        Timber.tag(AI_TAG).d(
            "%s",
            "fetchOrKick skip kick reason=autoStartForbidden source=$source opId=$uploadId status=${sumStatus?.status}",
        )
        // The status is still returned with a null summary, so the caller can see why nothing was
        // applied.
        return RestoreSummaryFetch(null, sumStatus)
    }

    private suspend fun applyCompletedSummaryFromServer(
        source: String,
        uploadId: String,
        summaryText: String,
        serverLang: String?,
        fallbackUiLang: String?,
    ) {
        val normalized = normalizeSpaces(summaryText)
        // The server's language wins. The language is inferred from the text only when the server
        // value resolves to null.
        val summaryLang = resolveSummaryLanguageFromServer(serverLang, true)
            ?: inferSummaryLanguageFromText(normalized)
        setState {
            it.copy(
                language = summaryUiLanguageOrDefault(summaryLang ?: it.language, appSummaryLanguageDefault()),
                summary = normalized,
                processingStage = ProcessingStage.Idle,
                isSummaryGenerating = false,
                uploadId = uploadId,
                selectedTab = TabIndex.AISummary,
            )
        }
        withContext(Dispatchers.IO) {
            clearLocalSummaryTrigger(uploadId)
        }
        persistTabFields(TabIndex.AISummary)
        withContext(Dispatchers.IO) {
            saveSummaryText(summaryLang, normalized)
        }
        markSummaryEnd(source, "done")
        // The preview is capped at 120 characters, with newlines turned into spaces so the log
        // stays on one line.
        Timber.tag(AI_TAG).d(
            "%s",
            "$source applied summary recordId=$recordId len=${normalized.length}" +
                " preview=${normalized.take(120).replace('\n', ' ')}",
        )
    }
}
