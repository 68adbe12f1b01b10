package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionReferenceMaterial
import com.example.dymestyandroid.api.RecordingCorrectionStartReq
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiCorrectV2Session(
    private val scope: CoroutineScope,
    private val recordId: String,
    private val prefs: AiCorrectTaskPrefs,
    private val underlineStore: CorrectionUnderlineStore,
) {
    private var taskVersion = 0
    private val pageVisible = AtomicBoolean(false)
    private var resultRevision: Int = 0
    private var pollJob: Job? = null

    private val _state = MutableStateFlow(AiCorrectV2UiState())

    private suspend fun startInternal() {
        val current = _state.value
        // A blank mode falls back to "fast_v1" for both the request and the hint.
        val mode = current.correctionMode.ifBlank { "fast_v1" }
        _state.value = current.copy(
            phase = AiCorrectV2Phase.Analyzing,
            correctionMode = mode,
            errorMessage = null,
            modeHint = modeHintFor(mode),
        )
        // Idempotency key for this start request
        val idempotencyKey = UUID.randomUUID().toString()
        // At most 20 reference materials, both parts non-blank
        val materials = current.referenceMaterials
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .take(20)
            .map { (contentType, reference) ->
                RecordingCorrectionReferenceMaterial(
                    contentType = contentType.trim(),
                    reference = reference,
                )
            }
        try {
            val resp = withContext(Dispatchers.IO) {
                getApi().startRecordingCorrection(
                    RecordingCorrectionStartReq(
                        recordID = recordId,
                        clientRequestId = idempotencyKey,
                        correctionMode = mode,
                        instructions = current.instructions.takeIf { it.isNotBlank() }?.take(4000),
                        referenceMaterials = materials,
                        networkAvailable = true,
                    ),
                ).handle()
            }
            if (resp.code == 200 && resp.data != null) {
                val data = resp.data!!
                val prevRunId = prefs.runId(recordId)
                // Any first run, or a run id different from the stored one, drops stale underlines
                // here. Accepted items are cleared later in persistAndPoll, and only when a
                // different run was stored before.
                if (prevRunId.isNullOrBlank() || prevRunId != data.runId) underlineStore.clear(recordId)
                _state.value = _state.value.copy(
                    correctionMode = data.correctionMode ?: mode,
                    modeHint = modeHintFor(data.correctionMode ?: mode),
                )
                persistAndPoll(data.runId, data.resultRevision, data.status)
            } else if (resp.code == 10024 && resp.data != null) {
                val data = resp.data!!
                if (RecordingCorrectionStatus.isAnalyzing(data.status) ||
                    RecordingCorrectionStatus.isTerminalReviewable(data.status)
                ) {
                    _state.value = _state.value.copy(
                        correctionMode = data.correctionMode ?: mode,
                        modeHint = modeHintFor(data.correctionMode ?: mode),
                    )
                    persistAndPoll(data.runId, data.resultRevision, data.status)
                } else {
                    fail(resp.code)
                }
            } else if (resp.code == 10023) {
                // The whole state is replaced with defaults, so mode, instructions and materials
                // are dropped too. The error is marked retryable.
                _state.value = AiCorrectV2UiState(
                    phase = AiCorrectV2Phase.Failed,
                    errorCode = resp.code,
                    errorRetryable = true,
                )
            } else {
                fail(resp.code)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope stops this call instead of being shown as a start
            // failure.
            throw e
        } catch (e: Exception) {
            Timber.tag("AiCorrectV2Session").e(e, "%s", "start failed")
            fail(null)
        }
    }

    private fun persistAndPoll(runId: String, revision: Int, status: String) {
        resultRevision = revision
        val prevRunId = prefs.runId(recordId)
        // A reset needs a stored run id that differs from this one. A first run has nothing to
        // reset, so accepted items stay as they are.
        val reset = !prevRunId.isNullOrBlank() && prevRunId != runId
        if (reset) {
            prefs.clearAccepted(recordId)
            underlineStore.clear(recordId)
        }
        prefs.save(
            recordId = recordId,
            runId = runId,
            taskVersion = taskVersion,
            resultRevision = resultRevision,
            status = status,
            accepted = if (reset) emptyList() else null,
        )
        // Phase goes back to Analyzing even for a reviewable status. loadReviewData then takes
        // over from there.
        _state.value = _state.value.copy(phase = AiCorrectV2Phase.Analyzing, runId = runId, acceptedItems = if (reset) emptyList() else _state.value.acceptedItems)
        RecordingCompletionWindowStateReporter.setCorrectionInWindow(runId, pageVisible.get())
        // A reviewable status skips polling. Any running poll is cancelled first so it cannot
        // overwrite the review result.
        if (RecordingCorrectionStatus.isTerminalReviewable(status)) {
            stopPolling()
            scope.launch { loadReviewData(runId, status) }
        } else {
            startPolling(runId)
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

}
