package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.isSttEmptyTranscriptForSummary
import com.example.dymestyandroid.utils.NetworkUtils
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordDetailViewModel(
    application: Application,
    private val recordId: Long
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(RecordDetailUiState())

    /**
     * Volatile because it is read from coroutines that may run on other threads.
     */
    @Volatile
    private var summaryStreamCancelRequested: Boolean = false

    private var summaryResumeJob: Job? = null
    /**
     * Returns true when the operation was handled here, and false when nothing was done.
     */
    private suspend fun resumeInFlightSummaryIfNeededSuspend(source: String): Boolean {
        val s = _uiState.value
        if (!s.isGetRecord || s.uploadId.isBlank() || s.text.isBlank()) return false
        if (isSttEmptyTranscriptForSummary(s.text, getAppContext())) return false
        if (!NetworkUtils.isNetworkAvailable(getAppContext())) return false
        // A summary already streaming on this screen is not resumed a second time.
        if (s.loadState == ProcessingStage.Summarizing && s.isSummarizing) return false

        val opId = s.uploadId.trim()
        // Only operations this device marked as triggered are resumed. Summaries started elsewhere
        // are never picked up here.
        val triggered = hasLocalSummaryTriggered(opId)
        if (!triggered) {
            Timber.tag("RecordDetailAiSummary").d("%s", "$source skip resume reason=notTriggered opId=$opId")
            return false
        }

        val once: SummaryStatusOnce? = withContext(Dispatchers.IO) { SummaryRepository.statusOnce(opId) }
        val status = RecordingStatusHelper.normalizeStatus(once?.status)
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "$source resume check recordId=$recordId opId=$opId status=$status localLen=${s.recordSummary.length}"
        )

        when (status) {
            "failed" -> {
                // A local summary counts as empty if it is blank, "(No Content)", or the
                // summary_empty string. Any other local text is kept and the server failure is
                // ignored.
                val localEmpty = s.recordSummary.isBlank() ||
                    s.recordSummary == "(No Content)" ||
                    s.recordSummary == getAppContext().getString(R.string.summary_empty)
                if (!localEmpty) return false
                setState {
                    it.copy(
                        recordSummary = getAppContext().getString(R.string.summary_empty),
                        loadState = ProcessingStage.Idle,
                        isSummarizing = false
                    )
                }
                clearSummaryTriggered(opId)
                markSummaryEnd(source, "aiSummaryFailed")
                return true
            }

            "done" -> {
                val doneSummary = once?.summary?.trim().orEmpty()
                // As in the failed branch, an existing local summary is never replaced by the
                // server result.
                val localEmpty = s.recordSummary.isBlank() ||
                    s.recordSummary == "(No Content)" ||
                    s.recordSummary == getAppContext().getString(R.string.summary_empty)
                if (!localEmpty) return false
                if (doneSummary.isBlank()) {
                    setState {
                        it.copy(
                            recordSummary = getAppContext().getString(R.string.summary_empty),
                            loadState = ProcessingStage.Idle,
                            isSummarizing = false
                        )
                    }
                    clearSummaryTriggered(opId)
                    markSummaryEnd(source, "done_empty")
                    return true
                }
                applyCompletedSummaryFromServer(
                    source = source,
                    uploadId = opId,
                    summaryText = doneSummary,
                    serverLang = once?.language,
                    fallbackUiLang = s.language
                )
                if (once != null) {
                    applyMindMapFromStatusOnce(once)
                }
                return true
            }

            "pending" -> {
                // Server is still generating: show the pending UI and poll until a result arrives.
                enterPendingSummaryUi(opId)
                // The trigger mark stays set while polling, so a re-entry after an interrupted
                // poll resumes again.
                markSummaryTriggered(opId)
                trackSummaryGenerateStart(source = "auto_resume", summaryPipelineMode = s.summaryPipelineMode)
                val doneText = pollPendingSummaryUntilDone(opId)
                if (!doneText.isNullOrBlank()) {
                    applyCompletedSummaryFromServer(
                        source = source,
                        uploadId = opId,
                        summaryText = doneText,
                        serverLang = once?.language,
                        fallbackUiLang = s.language
                    )
                    trackSummaryGenerateResult(
                        source = "auto_resume",
                        success = true,
                        summaryPipelineMode = s.summaryPipelineMode
                    )
                    return true
                }
                // A blank poll result can mean this job was cancelled, for example by a newer
                // resume call. Only a still-active job resets the UI, so a cancelled one never
                // overwrites a newer one's state. The branch returns true either way.
                if (coroutineContext.isActive) {
                    setState {
                        it.copy(
                            recordSummary = getAppContext().getString(R.string.summary_empty),
                            loadState = ProcessingStage.Idle,
                            isSummarizing = false
                        )
                    }
                    clearSummaryTriggered(opId)
                    markSummaryEnd(source, "pending_poll_empty")
                    trackSummaryGenerateResult(
                        source = "auto_resume",
                        success = false,
                        reason = if (summaryStreamCancelRequested) "cancelled" else "empty_summary",
                        summaryPipelineMode = s.summaryPipelineMode
                    )
                }
                return true
            }

            else -> return false
        }
    }

    fun resumeInFlightSummaryIfNeeded(source: String = "reenter") {
        // Each call replaces the previous resume job, so at most one resume runs at a time.
        summaryResumeJob?.cancel()
        summaryResumeJob = viewModelScope.launch {
            resumeInFlightSummaryIfNeededSuspend(source)
        }
    }

    private var refreshSummaryJob: Job? = null

    fun refreshSummaryFromServerIfReady(expectedOperationId: String) {
        val opId = expectedOperationId.trim()
        // A blank id returns early and leaves any running refresh untouched.
        if (opId.isBlank()) return
        // A newer refresh cancels the older one, so only the latest id's result is applied.
        refreshSummaryJob?.cancel()
        refreshSummaryJob = viewModelScope.launch {
            refreshSummaryFromServerIfReadyBody(opId)
        }
    }

    private fun clearAutoSummaryBusyFlags(state: RecordDetailUiState): RecordDetailUiState {
        // During a template or language change, that flow owns the busy flag, so it is left
        // unchanged.
        return if (state.isProcessingTemplate || state.isLanguageChanging) {
            state
        } else {
            state.copy(
                isSummarizing = false
            )
        }
    }

    private fun clearAutoSummaryLoadState(state: RecordDetailUiState): RecordDetailUiState {
        if (state.isProcessingTemplate || state.isLanguageChanging) return state
        // Only the summary-related stages fall back to Idle. Any other stage is kept.
        return when (state.loadState) {
            ProcessingStage.Summarizing,
            ProcessingStage.GeneratingTitle -> state.copy(
                loadState = ProcessingStage.Idle
            )
            else -> state
        }
    }

}
