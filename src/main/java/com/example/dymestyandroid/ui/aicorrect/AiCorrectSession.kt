/*
 * Drives one AI correction run for one recording, from start to applied result, and exposes its
 * progress as a StateFlow of AiCorrectUiState. startIfNeeded asks the server to start a run.
 * persistAndPoll saves that run in AiCorrectTaskPrefs, then either polls its detail every two
 * seconds or goes straight to loadReviewData, which fetches the result and every candidate page to
 * choose the next phase. applyAll accepts all listed candidates under an idempotency key, and
 * interruptAndFinish cancels the run or resets the session. The fields resultRevision and
 * taskVersion are shared by these steps and carry the latest server values into the accept and
 * cancel requests.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RecordingCorrectionAcceptAllReq
import com.example.dymestyandroid.api.RecordingCorrectionCancelReq
import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionCandidatesPageReq
import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import com.example.dymestyandroid.api.RecordingCorrectionResultReq
import com.example.dymestyandroid.api.RecordingCorrectionRunIdReq
import com.example.dymestyandroid.api.RecordingCorrectionStartReq
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class AiCorrectSession(
    private val appContext: Context,
    private val scope: CoroutineScope,
    internal val recordId: String
) {
    /**
     * At most one poll coroutine is tracked, because startPolling cancels the previous job before
     * storing the new one.
     */
    private var pollJob: Job? = null
    /**
     * Kept across repeated and failed accept-all attempts so they reuse one key. It is cleared
     * only after a 200 response and replaced by a fresh key in the revision-conflict retry.
     */
    private var acceptIdempotencyKey: String? = null
    /**
     * Read through the getter on every call, so each request uses whatever ApiProvider.service
     * holds at that moment.
     */
    private val api: Service get() = ApiProvider.service
    internal val prefs = AiCorrectTaskPrefs(appContext)

    /**
     * Most transitions replace the whole state. Only the Analyzing runId update and the isApplying
     * changes copy the existing state.
     */
    internal val _state = MutableStateFlow(AiCorrectUiState())
    val state: StateFlow<AiCorrectUiState> = _state.asStateFlow()

    /**
     * Updated from the start, detail and result responses, and sent with accept-all.
     */
    private var resultRevision: Int = 0
    /**
     * Reset to 1 whenever a run is persisted, overwritten by each detail response, and sent with
     * the cancel request.
     */
    internal var taskVersion: Int = 1
    /**
     * Filled from the result response and passed to each candidate when it is mapped to a list
     * item.
     */
    private var sourceTranscript: String = ""

    /**
     * Review counts as busy and is missing from isIdle, so a review that waits for the user is
     * treated like a running analysis.
     */
    val isBusy: Boolean
        get() = _state.value.phase == AiCorrectPhase.Analyzing
            || _state.value.phase == AiCorrectPhase.Review
            || _state.value.isApplying

    val isIdle: Boolean
        get() = _state.value.phase == AiCorrectPhase.Idle
            || _state.value.phase == AiCorrectPhase.EmptyNoChange
            || _state.value.phase == AiCorrectPhase.Incomplete
            || _state.value.phase == AiCorrectPhase.Failed
            || _state.value.phase == AiCorrectPhase.Success

    /**
     * Only an Idle session starts a run, so a Failed or Success session must first be reset
     * through interruptAndFinish.
     */
    fun startIfNeeded() {
        if (_state.value.phase != AiCorrectPhase.Idle) return
        scope.launch {
            startInternal()
        }
    }

    private suspend fun startInternal() {
        // Replaces any earlier state, dropping the old runId and items, before the network call.
        _state.value = AiCorrectUiState(phase = AiCorrectPhase.Analyzing)
        val clientRequestId = UUID.randomUUID().toString()
        try {
            val resp = api.startRecordingCorrection(
                RecordingCorrectionStartReq(
                    recordId = recordId,
                    idempotencyKey = clientRequestId,
                )
            ).handle()
            when {
                resp.code == 200 && resp.data != null -> {
                    val data = resp.data!!
                    persistAndPoll(data.runId, data.resultRevision, data.status)
                }
                // Code 10024 with data continues only when the returned run is still analyzing or
                // already reviewable. Any other status becomes a failure with that code.
                resp.code == 10024 && resp.data != null -> {
                    val data = resp.data!!
                    if (RecordingCorrectionStatus.isAnalyzing(data.status) ||
                        RecordingCorrectionStatus.isTerminalReviewable(data.status)
                    ) {
                        persistAndPoll(data.runId, data.resultRevision, data.status)
                    } else {
                        fail(resp.code)
                    }
                }
                // This marks the feature as disabled, and interruptAndFinish later passes that
                // flag to its caller.
                resp.code == 10023 -> {
                    _state.value = AiCorrectUiState(
                        phase = AiCorrectPhase.Failed,
                        errorCode = resp.code,
                        featureDisabled = true
                    )
                }
                else -> fail(resp.code)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so it stops the coroutine instead of showing as
            // Failed. Any other exception ends in Failed with no code.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "start failed")
            fail(null)
        }
    }

    /**
     * Saves the run before polling so the stored task matches the server. A status that is already
     * reviewable skips polling and loads the result in a new coroutine, and the phase stays
     * Analyzing until that load finishes.
     */
    private fun persistAndPoll(runId: String, rev: Int, status: String) {
        resultRevision = rev
        taskVersion = 1
        prefs.save(recordId, runId, taskVersion, resultRevision, status)
        _state.value = _state.value.copy(
            phase = AiCorrectPhase.Analyzing,
            runId = runId
        )
        if (RecordingCorrectionStatus.isTerminalReviewable(status)) {
            stopPolling()
            pollJob = scope.launch { loadReviewData(runId, status) }
        } else {
            startPolling(runId)
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Each pass waits POLL_MS before fetching, so the first detail request goes out two seconds
     * after polling starts. A null detail ends the loop if it set Failed, else skips to the next pass.
     */
    private fun startPolling(runId: String) {
        stopPolling()
        pollJob = scope.launch {
            while (isActive) {
                delay(POLL_MS)
                val d = fetchDetail(runId)
                    ?: if (_state.value.phase == AiCorrectPhase.Failed) break else continue
                // Values are stored and persisted on every detail response, so a saved task always
                // holds the latest version and revision seen.
                taskVersion = d.taskVersion
                resultRevision = d.resultRevision
                prefs.save(recordId, runId, taskVersion, resultRevision, d.status)
                when {
                    RecordingCorrectionStatus.isAnalyzing(d.status) -> continue
                    RecordingCorrectionStatus.isTerminalReviewable(d.status) -> {
                        loadReviewData(runId, d.status)
                        break
                    }
                    // These three statuses fail with the server's errorCode string, which fail
                    // turns into a number when it can.
                    d.status == "FAILED" ||
                        d.status == "STALE" ||
                        d.status == "CANCELLED" -> {
                        fail(null, d.errorCode)
                        break
                    }
                    else -> {
                        fail(null)
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns the detail only for code 200. Code 10023 sets the feature-disabled failure, other
     * codes set Failed with that code, and thrown errors are only logged; all of these return
     * null.
     */
    private suspend fun fetchDetail(runId: String): RecordingCorrectionDetailResp? {
        return try {
            val resp = api.getRecordingCorrectionDetail(RecordingCorrectionRunIdReq(runId)).handle()
            when {
                resp.code == 200 -> resp.data
                resp.code == 10023 -> {
                    _state.value = AiCorrectUiState(
                        phase = AiCorrectPhase.Failed,
                        errorCode = resp.code,
                        featureDisabled = true
                    )
                    null
                }
                else -> {
                    fail(resp.code)
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "detail poll failed")
            null
        }
    }

    /**
     * A non-200 or empty result fails with its response code. Candidates that toListItem maps to
     * null are dropped, so a run whose candidates all fail to map counts as having no items. The
     * phase is then chosen in order: any items give Review, otherwise an INCOMPLETE task gives
     * Incomplete, otherwise EmptyNoChange.
     */
    private suspend fun loadReviewData(runId: String, taskStatus: String) {
        try {
            val resultResp = api.getRecordingCorrectionResult(RecordingCorrectionResultReq(runId)).handle()
            if (resultResp.code != 200 || resultResp.data == null) {
                fail(resultResp.code)
                return
            }
            val result = resultResp.data!!
            sourceTranscript = result.sourceTranscript.orEmpty()
            // The result's revision replaces the one from detail, so accept-all sends the revision
            // of the data actually shown.
            resultRevision = result.resultRevision

            val allCandidates = fetchAllCandidates(runId)
            val items = allCandidates.mapNotNull { it.toListItem(sourceTranscript) }
            when {
                items.isNotEmpty() -> {
                    _state.value = AiCorrectUiState(
                        phase = AiCorrectPhase.Review,
                        items = items,
                        runId = runId
                    )
                }
                taskStatus == "INCOMPLETE" -> {
                    _state.value = AiCorrectUiState(phase = AiCorrectPhase.Incomplete, runId = runId)
                }
                else -> {
                    _state.value = AiCorrectUiState(phase = AiCorrectPhase.EmptyNoChange, runId = runId)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "loadReviewData failed")
            fail(null)
        }
    }

    /**
     * Requests pages of 50, starting at page 1, until the last page. A non-200 or empty page ends
     * the loop and returns what has been collected so far, without failing. A totalPages of 0
     * counts as 1, so one request is made; with totalPages 3, pages 1, 2 and 3 are fetched.
     */
    private suspend fun fetchAllCandidates(runId: String): List<RecordingCorrectionCandidate> {
        val all = mutableListOf<RecordingCorrectionCandidate>()
        var page = 1
        while (true) {
            val resp = api.getRecordingCorrectionCandidatesPage(
                RecordingCorrectionCandidatesPageReq(runId = runId, pageNum = page, pageSize = 50)
            ).handle()
            if (resp.code != 200 || resp.data == null) break
            val d = resp.data!!
            all.addAll(d.items)
            if (page >= d.totalPages.coerceAtLeast(1)) break
            page++
        }
        return all
    }

    /**
     * Acts only in Review, with no apply running and at least one item. The ids come from the
     * state snapshot taken before the coroutine starts.
     */
    fun applyAll(onSuccessRefresh: suspend () -> Unit) {
        val state = _state.value
        if (state.phase != AiCorrectPhase.Review || state.isApplying) return
        val runId = state.runId ?: return
        val ids = state.items.map { it.candidateId }
        if (ids.isEmpty()) return
        scope.launch {
            // Setting isApplying blocks a second applyAll and makes interruptAndFinish ignore
            // calls until a later state replaces it.
            _state.value = state.copy(isApplying = true)
            val key = acceptIdempotencyKey ?: UUID.randomUUID().toString().also {
                acceptIdempotencyKey = it
            }
            try {
                var resp = api.acceptAllRecordingCorrections(
                    RecordingCorrectionAcceptAllReq(
                        runId = runId,
                        expectedResultRevision = resultRevision,
                        candidateIds = ids,
                        idempotencyKey = key
                    )
                ).handle()
                // Code 10030 is retried once a second with the same key, revision and ids, until a
                // different code comes back.
                while (resp.code == 10030) {
                    delay(1000)
                    resp = api.acceptAllRecordingCorrections(
                        RecordingCorrectionAcceptAllReq(
                            runId = runId,
                            expectedResultRevision = resultRevision,
                            candidateIds = ids,
                            idempotencyKey = key
                        )
                    ).handle()
                }
                when {
                    resp.code == 200 -> {
                        // A missing or non-positive appliedCount falls back to the number of ids
                        // sent. For example, 4 ids with appliedCount 0 report 4.
                        val applied = resp.data?.appliedCount?.takeIf { it > 0 } ?: ids.size
                        acceptIdempotencyKey = null
                        // The saved task is cleared here, which is why interruptAndFinish leaves
                        // prefs alone in Success.
                        prefs.clear(recordId)
                        // A failing refresh callback is swallowed, so it does not prevent the
                        // Success state.
                        runCatching { onSuccessRefresh() }
                        _state.value = AiCorrectUiState(
                            phase = AiCorrectPhase.Success,
                            appliedCount = applied,
                            runId = runId
                        )
                    }
                    resp.code == 10026 -> {
                        // resultRevision 已变，refetch detail + result 后重试一次
                        val detail = fetchDetail(runId)
                        detail?.let {
                            resultRevision = it.resultRevision
                            taskVersion = it.taskVersion
                        }
                        // loadReviewData replaces the whole state and so drops isApplying, which
                        // is why it is set again before the retry.
                        loadReviewData(runId, detail?.status ?: "COMPLETED")
                        val refreshed = _state.value
                        // Only one retry is made. If the reload leaves no reviewable items, or the
                        // retry does not return 200, the session fails.
                        if (refreshed.phase != AiCorrectPhase.Review || refreshed.items.isEmpty()) {
                            fail(resp.code)
                            return@launch
                        }
                        // The retry uses a new key because its revision and candidate list may
                        // differ from the first attempt.
                        val retryKey = UUID.randomUUID().toString()
                        acceptIdempotencyKey = retryKey
                        _state.value = refreshed.copy(isApplying = true)
                        resp = api.acceptAllRecordingCorrections(
                            RecordingCorrectionAcceptAllReq(
                                runId = runId,
                                expectedResultRevision = resultRevision,
                                candidateIds = refreshed.items.map { it.candidateId },
                                idempotencyKey = retryKey
                            )
                        ).handle()
                        if (resp.code == 200) {
                            val applied = resp.data?.appliedCount?.takeIf { it > 0 }
                                ?: refreshed.items.size
                            acceptIdempotencyKey = null
                            prefs.clear(recordId)
                            runCatching { onSuccessRefresh() }
                            _state.value = AiCorrectUiState(
                                phase = AiCorrectPhase.Success,
                                appliedCount = applied,
                                runId = runId
                            )
                        } else {
                            fail(resp.code)
                        }
                    }
                    else -> fail(resp.code)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "accept-all failed")
                fail(null)
            }
        }
    }

    /**
     * [onFinished] receives true when the finished task had reported the feature as disabled.
     */
    fun interruptAndFinish(onFinished: (Boolean) -> Unit) {
        // While an apply is running this returns without calling onFinished. In every other case
        // polling is stopped first.
        val s = _state.value
        if (s.isApplying) return
        stopPolling()
        when (s.phase) {
            AiCorrectPhase.Analyzing -> {
                val runId = s.runId
                // The cancel request carries the current taskVersion, and its result or error is
                // ignored. onFinished runs inside the coroutine, only after the request returns.
                scope.launch {
                    if (!runId.isNullOrBlank()) {
                        runCatching {
                            api.cancelRecordingCorrection(
                                RecordingCorrectionCancelReq(
                                    runId = runId,
                                    expectedTaskVersion = taskVersion,
                                    idempotencyKey = UUID.randomUUID().toString()
                                )
                            ).handle()
                        }
                    }
                    prefs.clear(recordId)
                    _state.value = AiCorrectUiState()
                    onFinished(false)
                }
            }
            AiCorrectPhase.Review,
            AiCorrectPhase.EmptyNoChange,
            AiCorrectPhase.Incomplete,
            AiCorrectPhase.Failed -> {
                // The saved task is cleared, and featureDisabled is read before the state reset so
                // the caller still receives it.
                prefs.clear(recordId)
                val disabled = s.featureDisabled
                _state.value = AiCorrectUiState()
                onFinished(disabled)
            }
            AiCorrectPhase.Success -> {
                _state.value = AiCorrectUiState()
                onFinished(false)
            }
            AiCorrectPhase.Idle -> onFinished(false)
        }
    }

    /**
     * Stops polling without touching the state or prefs, so the run stays saved and the phase is
     * left as it was.
     */
    fun stopLocalPollingOnly() {
        stopPolling()
    }

    /**
     * An explicit code wins over errorCodeStr, and a string that is not a number gives no code.
     * featureDisabled follows the resulting number, so fail(null, "10023") also marks the feature
     * disabled. The current runId is kept, and pollJob is only dropped, not cancelled; the poll
     * loop breaks itself after calling fail.
     */
    private fun fail(code: Int?, errorCodeStr: String? = null) {
        pollJob = null
        val numeric = code ?: errorCodeStr?.toIntOrNull()
        _state.value = AiCorrectUiState(
            phase = AiCorrectPhase.Failed,
            errorCode = numeric,
            featureDisabled = numeric == 10023,
            runId = _state.value.runId
        )
    }

    companion object {
        private const val TAG = "AiCorrectSession"
        /**
         * Delay in milliseconds before every detail request in the poll loop.
         */
        private const val POLL_MS = 2000L
    }
}
