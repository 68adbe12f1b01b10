package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCancelReq
import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import com.example.dymestyandroid.api.RecordingCorrectionFeedback
import com.example.dymestyandroid.api.RecordingCorrectionRunIdReq
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.handle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * AI correction session: it holds the polling job and the UI state,
 * and handles cancelling a correction run, loading its detail, and entering the
 * stale, failed and underline-patch states.
 */
class AiCorrectV2Session(
    private val scope: CoroutineScope,
    private val recordId: String,
    private val prefs: AiCorrectTaskPrefs,
    private val underlineStore: CorrectionUnderlineStore,
) {
    private var pollJob: Job? = null
    private var taskVersion: Int = 0
    private var sourceTranscript: String = ""
    private var resultRevision: Int = 0
    private val _state = MutableStateFlow(AiCorrectV2UiState())
    /**
     * Returns null when there are no items and the markdown is null or blank; blank markdown is
     * passed on as null, never as an empty string.
     */
    private fun RecordingCorrectionFeedback?.toFeedbackView(): AiCorrectV2FeedbackView? {
        if (this == null) return null
        val items = this.items.orEmpty()
        val labels = this.statusLabels.orEmpty()
        val md = this.markdown?.takeIf { it.isNotBlank() }
        if (items.isEmpty() && md == null) return null
        return AiCorrectV2FeedbackView(
            markdown = md,
            items = items,
            statusLabels = labels,
        )
    }

    /**
     * Stops local polling, asks the server to cancel, then waits while the run reports
     * CANCEL_REQUESTED. Errors are logged and never thrown, except coroutine cancellation.
     */
    suspend fun cancelAndWait(runId: String) {
        stopPolling()
        try {
            val ack = withContext(Dispatchers.IO) {
                api.cancelRecordingCorrection(
                    RecordingCorrectionCancelReq(
                        runId = runId,
                        taskVersion = taskVersion,
                        idempotencyKey = UUID.randomUUID().toString(),
                    ),
                ).handle()
            }
            // A non-200 reply or missing data ends the call silently, with no retry.
            if (ack.code != 200 || ack.data == null) return
            val data = ack.data ?: return
            // The server's taskVersion is adopted so that later requests carry the current
            // version.
            taskVersion = data.taskVersion
            // Only CANCEL_REQUESTED needs waiting; any other acknowledged status returns at once.
            if (data.status != "CANCEL_REQUESTED") return
            // Cancellation is asynchronous: poll the detail every two seconds, up to fifteen times.
            for (i in 0 until 15) {
                delay(2000L)
                // A failed detail fetch ends the wait; after fifteen polls (about 30 s) the method
                // returns without reporting a timeout.
                val d = fetchDetailQuiet(runId) ?: return
                taskVersion = d.taskVersion
                val status = d.status
                if (status == "CANCELLED") return
                if (!RecordingCorrectionStatus.isAnalyzing(status)) return
                // Any other analyzing status also ends the wait.
                if (status != "CANCEL_REQUESTED") return
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not swallowed by the catch
            // below.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "cancel failed")
        }
    }

    private suspend fun fetchDetailQuiet(runId: String): RecordingCorrectionDetailResp? = try {
        val r = withContext(Dispatchers.IO) {
            api.getRecordingCorrectionDetail(RecordingCorrectionRunIdReq(runId)).handle()
        }
        // Non-200 replies and exceptions both give null, so callers treat them alike.
        if (r.code == 200) r.data else null
    } catch (_: Exception) {
        null
    }

    /** Stop polling without server cancel. */
    fun stopLocalPollingOnly() {
        stopPolling()
    }

    private fun enterStale(
        detail: RecordingCorrectionDetailResp?,
        errorCode: Int? = null,
    ) {
        pollJob = null
        underlineStore.clear(recordId)
        val runId = detail?.runId ?: _state.value.runId
        // Falls back to the persisted snapshot when the UI state holds no accepted items.
        val accepted = _state.value.acceptedItems.ifEmpty { prefs.acceptedSnapshots(recordId) }
        // Accepted items turn a stale run into RecentResult with retry off, instead of Stale.
        if (accepted.isNotEmpty()) {
            // Persisted and marked applied only with a non-blank run id.
            if (runId != null && runId.isNotBlank()) {
                persistTask(
                    runId = runId,
                    status = prefs.status(recordId) ?: "COMPLETED",
                    accepted = accepted,
                )
                prefs.markApplied(recordId)
            }
            _state.value = AiCorrectV2UiState(
                phase = AiCorrectV2Phase.RecentResult,
                runId = runId,
                acceptedItems = accepted,
                errorCode = errorCode ?: 10027,
                errorMessage = detail?.errorMessage,
                warnings = detail?.warnings.orEmpty(),
                stopReasons = detail?.stopReasons.orEmpty(),
                canRetry = false,
            )
            return
        }
        // Without accepted items the whole saved task for this record is dropped.
        prefs.clear(recordId)
        _state.value = AiCorrectV2UiState(
            phase = AiCorrectV2Phase.Stale,
            errorCode = errorCode ?: 10027,
            errorMessage = detail?.errorMessage,
            warnings = detail?.warnings.orEmpty(),
            stopReasons = detail?.stopReasons.orEmpty(),
        )
    }

    private fun fail(
        code: Int?,
        errorCodeStr: String? = null,
        errorMessage: String? = null,
        canRetry: Boolean = false,
        warnings: List<String> = emptyList(),
        stopReasons: List<String> = emptyList(),
    ) {
        pollJob = null
        // An explicit code wins; a non-numeric string code becomes null.
        val numCode = if (code != null) code else errorCodeStr?.toIntOrNull()
        // Retry is offered when asked for, when failing from Incomplete, or for codes 10033 and
        // 10031.
        val localRetry = canRetry ||
            _state.value.phase == AiCorrectV2Phase.Incomplete ||
            numCode == 10033 ||
            numCode == 10031
        // Only correctionMode and runId carry over. Retry also requires resultRevision of 0 or
        // below.
        _state.value = AiCorrectV2UiState(
            phase = AiCorrectV2Phase.Failed,
            correctionMode = _state.value.correctionMode,
            runId = _state.value.runId,
            errorCode = numCode,
            errorMessage = errorMessage,
            processingDelayed = numCode == 10023,
            canRetry = localRetry && resultRevision <= 0,
            warnings = warnings,
            stopReasons = stopReasons,
        )
    }

    private fun recordUnderlinePatches(
        runId: String,
        patches: List<CorrectionAppliedPatch>,
        publishedTranscript: String? = null,
    ) {
        // Nothing is recorded without patches or a source transcript.
        if (patches.isEmpty() || sourceTranscript.isBlank()) return
        runCatching {
            underlineStore.appendAccepted(
                recordId = recordId,
                runId = runId,
                resultRevision = resultRevision,
                sourceTranscript = sourceTranscript,
                patches = patches,
                publishedTranscript = publishedTranscript,
            )
        }.onFailure { Timber.tag(TAG).w(it, "%s", "recordUnderlinePatches failed") }
    }

    private fun remapUnderlineAfterRevert(candidateId: String) {
        runCatching {
            underlineStore.removeCandidateAndRemap(
                recordId,
                candidateId,
                resultRevision,
                null,
            )
        }.onFailure {
            Timber.tag(TAG).w(it, "%s", "remapUnderlineAfterRevert failed")
            // If remapping fails, the record's underlines are cleared, not left as they were.
            underlineStore.clear(recordId)
        }
    }

    private fun modeHintFor(mode: String): String? = null

    companion object {
        private const val TAG = "AiCorrectV2Session"
    }
}
