package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.isRenderable
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.inferSummaryLanguageFromText
import com.example.dymestyandroid.ui.isSttEmptyTranscriptForSummary
import com.example.dymestyandroid.ui.resolveSummaryUiLanguageCode
import com.example.dymestyandroid.ui.summaryUiLanguageOrDefault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long,
    internal val repository: RecordingRepository
) : AndroidViewModel(application) {

    internal val _uiState = MutableStateFlow(RecordDetailUiState())

    /**
     * Restores summary, language, server id and mind map for a record whose transcript is ready,
     * then resumes an in-flight summary when one applies. Every path returns Idle, textPresent
     * true and isError false.
     */
    internal suspend fun restoreGroupBOthersWhileTranscriptReady(
        uploadId: String,
        initialRecordSummary: String,
        initialServerRecordId: Long,
        initialSummaryLanguageCode: String?,
        appLangDefault: String
    ): RestoreGroupBResult {
        var recordSummary = initialRecordSummary
        var serverRecordId = initialServerRecordId
        var summaryLanguageCode = initialSummaryLanguageCode

        val storedLang = withContext(Dispatchers.IO) { repository.loadLanguage(recordId) }
        val hasMindMap = _uiState.value.summaryMindMap?.isRenderable == true
        val hasSummary = recordSummary.isNotBlank()
        val localSummaryTriggered = hasLocalSummaryTriggered(uploadId)
        // The status is only skipped when summary and mind map are present and no local summary run is pending
        val once = if (hasSummary && hasMindMap && !localSummaryTriggered) {
            null
        } else {
            withContext(Dispatchers.IO) { repository.loadSummaryStatusOnce(uploadId) }
        }
        val status = once?.status
        // A status that still calls for polling means the stored summary is stale, so it is
        // cleared in memory and in storage. A failed save is ignored.
        if (status != null && RecordingStatusHelper.shouldContinueSummaryPolling(status)) {
            recordSummary = ""
            runCatching { repository.saveSummary(recordId, "") }
        }
        // The language source order is stored, then synced, then inferred from the summary text.
        // Only an inferred value is written back.
        if (!storedLang.isNullOrBlank()) {
            summaryLanguageCode = resolveSummaryUiLanguageCode(storedLang, recordSummary.isNotBlank())
        } else {
            val syncedLang = withContext(Dispatchers.IO) { repository.loadSyncedLanguage(uploadId) }
            if (syncedLang != null) {
                summaryLanguageCode = syncedLang
            } else if (recordSummary.isNotBlank()) {
                val inferred = inferSummaryLanguageFromText(recordSummary)
                if (inferred != null) {
                    summaryLanguageCode = inferred
                    runCatching { repository.saveLanguage(recordId, inferred) }
                }
            }
        }
        // A value of zero or less counts as no server id. The lookup needs a non-blank uploadId.
        if (serverRecordId <= 0L && uploadId.isNotBlank()) {
            withContext(Dispatchers.IO) {
                repository.loadServerRecordId(uploadId)
            }?.let { serverRecordId = it }
        }
        // Here once was always queried, but it may still be null.
        if (!hasMindMap) {
            hydrateMindMapFromStatusIfMissing(once)
        }

        // This returns without touching state or resuming the summary. That covers no upload, an
        // empty or STT-empty transcript, or a summary already running.
        if (uploadId.isBlank() ||
            _uiState.value.text.isBlank() ||
            _uiState.value.text.isSttEmptyTranscriptForSummary(getAppContext()) ||
            _uiState.value.loadState == ProcessingStage.Summarizing
        ) {
            return RestoreGroupBResult(
                recordSummary,
                serverRecordId,
                summaryLanguageCode,
                ProcessingStage.Idle,
                true,
                false
            )
        }

        setState {
            it.copy(
                recordSummary = recordSummary,
                serverRecordId = serverRecordId,
                summaryLanguageCode = summaryLanguageCode.summaryUiLanguageOrDefault(appLangDefault),
                loadState = ProcessingStage.Idle,
                textPresent = true,
                isError = false
            )
        }
        resumeInFlightSummaryIfNeededSuspend(source = "restore_groupB")
        // Resuming may change the summary and server id, so both are re-read from state.
        recordSummary = _uiState.value.recordSummary
        serverRecordId = _uiState.value.serverRecordId

        return RestoreGroupBResult(
            recordSummary,
            serverRecordId,
            summaryLanguageCode,
            ProcessingStage.Idle,
            true,
            false
        )
    }
}
