package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.diag.ClickAlignLog
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.DownloadState
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SearchHitConsumeOutcome
import com.example.dymestyandroid.ui.SearchHitLaunchIntent
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.buildTranscriptFromSegments
import com.example.dymestyandroid.ui.evaluateSearchHitConsume
import com.example.dymestyandroid.ui.inferSummaryLanguageFromText
import com.example.dymestyandroid.ui.resolveSummaryLanguageFromServer
import com.example.dymestyandroid.ui.summaryUiLanguageOrDefault
import com.example.dymestyandroid.utils.NetworkUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long,
    private val repository: RecordingRepository,
) : AndroidViewModel(application) {
    private var audioPresignJob: Job? = null

    /**
     * Each startAudioDownload call raises this value, so a presign job can tell whether a newer
     * request has replaced it.
     */
    @Volatile
    private var audioPresignSession: Long = 0
    private val _uiState = MutableStateFlow(RecordDetailUiState())
    /**
     * With no replay or buffer, an effect emitted while nothing collects is dropped, and emit
     * suspends until every active collector has taken it.
     */
    private val _effects = MutableSharedFlow<RecordDetailEffect>()

    /**
     * Resolves the summary language from the server field, then from the summary text, and saves it.
     * Falls back to a non-blank [lockedUiLabel] when neither yields a language.
     * Returns the new value for [summaryLanguage].
     */
    private suspend fun applySummaryLanguageFromServer(
        summaryLanguage: String?,
        defaultSummaryLanguage: String,
        summaryLanguageServerField: String?,
        aiSummary: String,
        lockedUiLabel: String = summaryUiLanguageOrDefault(summaryLanguage, defaultSummaryLanguage),
    ): String? {
        // The text is only used when the server field gives no language.
        val resolved = resolveSummaryLanguageFromServer(summaryLanguageServerField, aiSummary.isNotBlank())
            ?: inferSummaryLanguageFromText(aiSummary)
        // A blank lockedUiLabel becomes null, so the caller's summaryLanguage is kept; by default
        // the label comes from summaryLanguage and defaultSummaryLanguage.
        if (resolved == null) return lockedUiLabel.ifBlank { null } ?: summaryLanguage
        // Saving failures are ignored; the resolved language is still applied.
        runCatching { repository.saveLanguage(recordId, resolved) }
        return resolved
    }

    /** Pushes the restored record fields and the validated correction underlines into the UI state. */
    private fun syncRestoreState(
        draftTranscript: String,
        draftTranscribeSegments: List<Segment>,
        draftTranscribeId: Long,
        hasPersistedServerResult: Boolean,
        isWaitLoadSegments: Boolean,
        emptyRecordState: Boolean,
        loadState: ProcessingStage,
        isGetRecord: Boolean,
        summaryLanguage: String?,
        reenterTitleLoading: Boolean,
        reenterReadyForTitleRename: Boolean,
        uploadId: String,
        defaultSummaryLanguage: String,
    ) {
        // Correction underlines are checked against segment text when segments exist, otherwise
        // against the draft text, where "(No Content)" or blank counts as empty. The text field
        // itself still receives the raw draft.
        val correctionText = draftTranscribeSegments.takeIf { it.isNotEmpty() }?.let {
            buildTranscriptFromSegments(it)
        } ?: if (draftTranscript.isNotBlank() && draftTranscript != "(No Content)") {
            draftTranscript
        } else {
            ""
        }
        val restoredUnderlines = loadValidatedCorrectionUnderlines(draftTranscribeId, correctionText)
        setState { s ->
            s.copy(
                text = draftTranscript,
                summaryUiLanguage = summaryUiLanguageOrDefault(summaryLanguage, defaultSummaryLanguage),
                uploadId = uploadId,
                transcribeId = draftTranscribeId,
                transcribeSegments = draftTranscribeSegments,
                isGetRecord = isGetRecord,
                loadState = loadState,
                reenterTitleLoading = reenterTitleLoading,
                reenterReadyForTitleRename = reenterReadyForTitleRename,
                hasPersistedServerResult = hasPersistedServerResult,
                isWaitLoadSegments = isWaitLoadSegments,
                emptyRecordState = emptyRecordState,
                correctionUnderlines = restoredUnderlines,
            )
        }
    }

    /** Sets, or clears with null, the one-shot search navigation intent. */
    fun setPendingSearchHitIntent(intent: SearchHitLaunchIntent?) {
        setState { it.copy(pendingSearchHitIntent = intent) }
    }

    /** Switch to Content only when user has not pinned tab and not in AI-summary template flow. */
    fun setContentTabIfAllowed(source: String) {
        val snap = _uiState.value
        // Being on AISummary also blocks the switch, just as a pin or template return does.
        if (snap.keepAiSummaryAfterTemplateReturn || snap.userPinnedTab || snap.tabIndex == TabIndex.AISummary) {
            Timber.tag("RecordDetailTabLock").d(
                "skip switch to Content source=%s pinned=%s tab=%s keepSummary=%s",
                source,
                snap.userPinnedTab,
                snap.tabIndex,
                snap.keepAiSummaryAfterTemplateReturn,
            )
            return
        }
        setState {
            it.copy(
                tabIndex = TabIndex.Content,
            )
        }
        persistTabFields(TabIndex.Content)
    }

    /**
     * Consumes the pending search-hit intent once the record allows it: marks it consumed,
     * switches tab unless pinned, and emits [RecordDetailEffect.SearchHitApply].
     */
    suspend fun tryConsumeSearchHitIntent(isEditing: Boolean, durationMs: Int, trigger: String?) {
        val snap = _uiState.value
        val intent = snap.pendingSearchHitIntent
        // The intent is one-shot: once consumed, later intents are ignored for this view model.
        if (intent == null || snap.didConsumeSearchHitIntent) return
        val outcome = evaluateSearchHitConsume(
            intent,
            isEditing,
            snap.emptyRecordState,
            snap.transcribeSegments,
            snap.isWaitLoadSegments,
            durationMs,
            snap.isGetRecord,
        )
        // Skip and Defer leave the intent pending, so a later trigger can still consume it.
        when (outcome) {
            is SearchHitConsumeOutcome.Skip -> Unit
            is SearchHitConsumeOutcome.Defer -> Unit
            is SearchHitConsumeOutcome.ConsumedSummary -> {
                // A summary hit moves to AISummary unless the user pinned a tab; a null tabIndex
                // in the effect means stay on the current tab.
                val switchTab = !snap.userPinnedTab
                setState {
                    it.copy(
                        tabIndex = if (switchTab) TabIndex.AISummary else it.tabIndex,
                        pendingSearchHitIntent = null,
                        didConsumeSearchHitIntent = true,
                    )
                }
                if (switchTab) persistTabFields(TabIndex.AISummary)
                // State is marked consumed before the effect, so a second call made while emit is
                // suspended returns early.
                _effects.emit(RecordDetailEffect.SearchHitApply(tabIndex = if (switchTab) TabIndex.AISummary else null, seekMs = null))
                Timber.tag("SearchHitNav/Detail").d("consumed AiSummary trigger=$trigger recordId=$recordId")
            }
            is SearchHitConsumeOutcome.ConsumedTranscript -> {
                // A transcript hit also keeps the tab when it is already Content, so nothing is
                // persisted again, but the seek is still emitted.
                val switchTab = !snap.userPinnedTab && snap.tabIndex != TabIndex.Content
                setState {
                    it.copy(
                        tabIndex = if (switchTab) TabIndex.Content else it.tabIndex,
                        pendingSearchHitIntent = null,
                        didConsumeSearchHitIntent = true,
                    )
                }
                if (switchTab) persistTabFields(TabIndex.Content)
                _effects.emit(
                    RecordDetailEffect.SearchHitApply(
                        tabIndex = if (switchTab) TabIndex.Content else null,
                        seekMs = outcome.seekMs,
                    ),
                )
                if (trigger == "segments_ready") {
                    Timber.tag("SearchHitNav/Detail").d(
                        "consumed Transcript seekMs=${outcome.seekMs} segments=${snap.transcribeSegments.size} trigger=$trigger recordId=$recordId",
                    )
                } else {
                    Timber.tag("SearchHitNav/Detail").d(
                        "consumed Transcript seekMs=${outcome.seekMs} durationMs=$durationMs trigger=$trigger recordId=$recordId",
                    )
                }
            }
        }
    }

    fun syncReenterPendingFilename() {
        viewModelScope.launch { syncReenterPendingFilenameIfNeeded() }
    }

    /** Retries the title rename for a re-entered record once it is loaded, idle and has text. */
    fun tryReenterTitleRename() {
        val s = _uiState.value
        // Checks run on one snapshot in this order and the first failing reason is logged; the
        // rename starts only when all pass.
        if (s.reenterRenameDispatched) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=alreadyDispatched recordId=$recordId",
            )
            return
        }
        if (!s.isGetRecord || s.uploadId.isBlank()) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=recordNotReady recordId=$recordId isGetRecord=${s.isGetRecord} uploadIdBlank=${s.uploadId.isBlank()}",
            )
            return
        }
        if (!s.allowAutoRenameCommit) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=commitWindowClosed recordId=$recordId",
            )
            return
        }
        if (s.loadState != ProcessingStage.Idle) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=nonIdle recordId=$recordId loadState=${s.loadState}",
            )
            return
        }
        if (s.text.isBlank()) {
            Timber.tag("TitleFlowDiag").d(
                "case=reenter_retry_title_rename_skip reason=blankText recordId=$recordId",
            )
            return
        }
        viewModelScope.launch { tryReenterTitleRenameIfReady() }
    }

    fun loadSegmentsIfNeeded() {
        viewModelScope.launch { loadSegmentsIfNeededImpl() }
    }

    fun pollDbSegments() {
        viewModelScope.launch { pollDbSegmentsImpl() }
    }

    fun refreshPlayerCardFallbackPath() {
        viewModelScope.launch { refreshPlayerCardFallbackPathImpl() }
    }

    /** Starts the cloud audio download for this record unless one is already running or being presigned. */
    fun startAudioDownload(uid: Int) {
        // A non-positive id has no cloud record to download.
        if (recordId <= 0L) return

        // Only a Downloading or Paused task that already has a remote URL counts as running; a
        // task with a blank URL falls through and is started again.
        DownloadManager.taskInfo(recordId)?.let { info ->
            if ((info.state == DownloadState.Downloading || info.state == DownloadState.Paused) &&
                info.remoteURL.isNotBlank()
            ) {
                ClickAlignLog.record(
                    context = appContext,
                    intent = "record_cloud_download_already",
                    viewType = "RecordDetailViewController",
                    operationResult = mapOf(
                        "recording_id" to recordId.toString(),
                        "source" to "detail",
                        "reason" to "in_progress",
                    ),
                )
                return
            }
        }

        // Checked after the task lookup because a presign in flight has no remote URL yet, so the
        // lookup alone would let a second tap through.
        if (_uiState.value.isPresigningAudioDownload) return

        when (NetworkUtils.currentQuality(appContext)) {
            NetworkQuality.Offline -> {
                // The function does not suspend, so the toast is emitted from a coroutine.
                viewModelScope.launch {
                    _effects.emit(RecordDetailEffect.ToastMsg("No connection. Please check your network."))
                }
                return
            }
            // Weak connections still proceed; only Offline stops the download, with a toast.
            NetworkQuality.Weak, NetworkQuality.Good -> Unit
        }

        ClickAlignLog.record(
            context = appContext,
            intent = "record_cloud_download_click",
            viewType = "RecordDetailViewController",
            operationResult = mapOf(
                "recording_id" to recordId.toString(),
                "source" to "detail",
            ),
        )

        DownloadManager.ensureDownloadingPlaceholder(recordId)
        // A new session number lets the presign job detect that a newer request replaced it.
        audioPresignSession += 1
        val session = audioPresignSession
        // Cancelling is cooperative, so the old job may still finish; the session number passed in
        // is what lets it know it was replaced.
        audioPresignJob?.cancel()
        audioPresignJob = viewModelScope.launch { presignAudioDownload(session, uid) }
    }

}
