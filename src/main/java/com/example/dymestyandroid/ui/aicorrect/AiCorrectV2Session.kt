/*
 * Runs one recording's AI correction task on the server: starting or resuming a run, polling its
 * detail until it can be reviewed, loading candidates, and sending accept, reject, custom,
 * accept-all and revert decisions. All UI data sits in one MutableStateFlow of AiCorrectV2UiState.
 * Most public calls first check its phase or isBusy synchronously, then do network work in
 * coroutines on the given scope, with requests run on Dispatchers.IO. Fields taskVersion and
 * resultRevision mirror server counters, are sent back as expected values, and are saved through
 * AiCorrectTaskPrefs so a reopened page can resume the same run. decideMutex serializes decision
 * sequences, and accepted patches are mirrored into CorrectionUnderlineStore.
 */
package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.summary.RecordingCompletionWindowStateReporter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RecordingCorrectionAcceptAllResp
import com.example.dymestyandroid.api.RecordingCorrectionCancelReq
import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionCustomPatch
import com.example.dymestyandroid.api.RecordingCorrectionDecideReq
import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import com.example.dymestyandroid.api.RecordingCorrectionFeedback
import com.example.dymestyandroid.api.RecordingCorrectionObservationResp
import com.example.dymestyandroid.api.RecordingCorrectionReferenceMaterial
import com.example.dymestyandroid.api.RecordingCorrectionRevertReq
import com.example.dymestyandroid.api.RecordingCorrectionRunIdReq
import com.example.dymestyandroid.api.RecordingCorrectionStartReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.api.RecordingCorrectionAcceptAllReq
import com.example.dymestyandroid.api.RecordingCorrectionCandidatesPageReq
import com.example.dymestyandroid.api.RecordingCorrectionCandidatesPageResp
import com.example.dymestyandroid.api.RecordingCorrectionDecideResp
import com.example.dymestyandroid.api.RecordingCorrectionObservationReq
import com.example.dymestyandroid.api.RecordingCorrectionResultReq
import com.example.dymestyandroid.api.RecordingCorrectionResultResp
import com.example.dymestyandroid.api.RecordingCorrectionRetryReq
import com.example.dymestyandroid.api.RecordingCorrectionRetryResp
import com.example.dymestyandroid.utils.ToastUtils
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 单录音 AI 纠正 session。长流程在协程内运行。
 */
class AiCorrectV2Session(
    private val appContext: Context,
    private val scope: CoroutineScope,
    val recordId: String,
) {

    /**
     * A getter rather than a stored value, so each request reads ApiProvider.service again at call
     * time instead of keeping the instance seen at construction.
     */
    private val api: Service get() = ApiProvider.service
    /**
     * Per-recording persistence of runId, status, taskVersion, resultRevision, the applied mark
     * and accepted snapshots; startIfNeeded reads these back to decide between resuming and
     * restarting.
     */
    private val prefs = AiCorrectTaskPrefs(appContext)
    /**
     * Holds accepted patch positions for underlining. It is cleared whenever the run changes, a
     * retry or reanalysis starts, or the session goes stale, so positions from one run never mix
     * with another run's text.
     */
    private val underlineStore = CorrectionUnderlineStore(appContext)
    /**
     * Taken by decide, applyAll and revert so their request, retry and refresh loops run one after
     * another rather than interleaving their resultRevision updates.
     */
    private val decideMutex = Mutex()
    /**
     * Copied from every detail response and reset to null on retry and reanalysis.
     */
    private var analysisRevision: String? = null
    /**
     * Key of an accept-all request whose outcome is still open. It is kept across applyAll calls
     * so a repeated request reuses it, and set to null after success, when nothing is left to
     * accept, and on retry or reanalysis.
     */
    private var acceptIdempotencyKey: String? = null
    /** 任务版本，基线为 1。 */
    private var taskVersion: Int = 1
    /**
     * Last known server result revision, sent as expectedResultRevision by decide, accept-all and
     * revert. A value above zero also means results exist: retry() then returns at once, fail
     * never offers canRetry, and loadReviewData prefers Success or RecentResult over
     * EmptyNoChange.
     */
    private var resultRevision: Int = 0
    /**
     * Counts detail polls in a row that returned null. It is reset to zero by startPolling and by
     * each successful fetch, and it feeds pollBackoffMs.
     */
    private var consecutivePollFailures: Int = 0
    /**
     * Transcript from the last result response. toReviewItems maps candidates against it, and
     * recordUnderlinePatches does nothing while it is blank, so results must load before
     * candidates or underlines.
     */
    private var sourceTranscript: String = ""
    /**
     * Starts in Idle; startIfNeeded only proceeds from Idle or Setup.
     */
    private val _state = MutableStateFlow(
        AiCorrectV2UiState(phase = AiCorrectV2Phase.Idle),
    )
    /**
     * Read-only view for the UI; every write goes through _state inside this class.
     */
    val state: StateFlow<AiCorrectV2UiState> = _state.asStateFlow()

    /**
     * Handle of the single polling coroutine. startPolling cancels any previous one before storing
     * the new job, so at most one poll loop runs per session.
     */
    private var pollJob: Job? = null

    /** 页面是否可见，由 [setPageVisible] 更新。 */
    private val pageVisible = AtomicBoolean(false)

    /**
     * Mirrors isBusy, which decide, applyAll, revert and retry set while their requests are in
     * flight.
     */
    val isApplying: Boolean
        get() = _state.value.isBusy

    /**
     * The flag is sent as inWindow on start and retry requests. The window state is reported only
     * when a run id is known; persistAndPoll reports it again once a run starts.
     */
    fun setPageVisible(visible: Boolean) {
        pageVisible.set(visible)
        val rid = _state.value.runId?.trim().orEmpty()
        if (rid.isNotEmpty()) {
            RecordingCompletionWindowStateReporter.setCorrectionInWindow(rid, visible)
        }
    }

    /**
     * Default arguments read the current state, so a caller can change one field and keep the
     * others. Edits are ignored outside Setup.
     */
    fun updateSetup(
        correctionMode: String = _state.value.correctionMode,
        instructions: String = _state.value.instructions,
        referenceMaterials: List<Pair<String, String>> = _state.value.referenceMaterials,
    ) {
        if (_state.value.phase != AiCorrectV2Phase.Setup) return
        _state.value = _state.value.copy(
            correctionMode = correctionMode,
            instructions = instructions,
            referenceMaterials = referenceMaterials,
        )
    }

    /**
     * Only from Setup; startInternal reads the mode, instructions and materials stored by
     * updateSetup.
     */
    fun startFromSetup() {
        if (_state.value.phase != AiCorrectV2Phase.Setup) return
        scope.launch { startInternal() }
    }

    /**
     * 打开页面：有已保存的任务且已应用或分析中则续跑轮询，否则取消旧任务并重新开始；
     * 无任务则直接开始（默认 fast_v1）。
     */
    fun startIfNeeded() {
        // Any other phase means a run is already being handled, so the call is ignored. Since the
        // branches below set Analyzing synchronously, a second call made right after the first
        // also returns here.
        if (_state.value.phase != AiCorrectV2Phase.Idle &&
            _state.value.phase != AiCorrectV2Phase.Setup
        ) {
            return
        }
        // A saved run id decides the path. Example: a saved run with the applied mark resumes
        // polling; a saved run that is neither applied nor analyzing is cancelled, and a new run
        // is started.
        val existing = prefs.runId(recordId)
        if (!existing.isNullOrBlank()) {
            // A run saved without a status is treated as QUEUED when deciding whether it is still
            // analyzing.
            val status = prefs.status(recordId) ?: "QUEUED"
            val applied = prefs.hasApplied(recordId)
            val analyzing = RecordingCorrectionStatus.isAnalyzing(status)
            if (applied || analyzing) {
                // Resume path: restore the saved counters and accepted snapshots first, so the
                // first poll and any review load see them. Then persistAndPoll either polls or,
                // for a reviewable status, loads the review directly.
                scope.launch {
                    taskVersion = prefs.taskVersion(recordId)
                    resultRevision = prefs.resultRevision(recordId)
                    val restored = prefs.acceptedSnapshots(recordId)
                    _state.value = _state.value.copy(
                        phase = AiCorrectV2Phase.Analyzing,
                        correctionMode = "fast_v1",
                        runId = existing,
                        modeHint = modeHintFor("fast_v1"),
                        acceptedItems = restored,
                    )
                    // Passes the saved status, so a run saved as reviewable goes straight to
                    // loadReviewData without waiting for a poll.
                    persistAndPoll(existing, resultRevision, status)
                }
            } else {
                // Set to Analyzing before the coroutine starts, so the UI shows progress at once
                // and repeated calls stop at the phase check.
                _state.value = _state.value.copy(
                    phase = AiCorrectV2Phase.Analyzing,
                    correctionMode = "fast_v1",
                    instructions = "",
                    referenceMaterials = emptyList(),
                    modeHint = modeHintFor("fast_v1"),
                )
                scope.launch {
                    taskVersion = prefs.taskVersion(recordId)
                    // The old run must be cancelled and the stored task cleared before
                    // startInternal, so the new start does not compete with the stale run.
                    cancelAndWait(existing)
                    prefs.clear(recordId)
                    startInternal()
                }
            }
            return
        }
        // No saved run, but an applied mark from an earlier task remains; it is cleared so it does
        // not affect the new run.
        if (prefs.hasApplied(recordId)) {
            prefs.clear(recordId)
        }
        _state.value = _state.value.copy(
            phase = AiCorrectV2Phase.Analyzing,
            correctionMode = "fast_v1",
            instructions = "",
            referenceMaterials = emptyList(),
            modeHint = modeHintFor("fast_v1"),
        )
        // The start request runs asynchronously; its result arrives through _state.
        scope.launch { startInternal() }
    }

    companion object {
        /**
         * Revision conflict code: decide, accept-all, revert and polling move to enterStale when
         * they get it.
         */
        private const val REV_CONFLICT = 10027
        private const val RESOURCE_NOT_FOUND = 404
        private const val TAG = "AiCorrectV2Session"

        /**
         * Base poll interval. pollBackoffMs multiplies it after failures.
         */
        private const val POLL_MS = 2_000L
    }

    private suspend fun startInternal() {
        val current = _state.value
        // A blank mode falls back to fast_v1, and the hint is computed from the same value.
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
                    title = contentType.trim(),
                    text = reference,
                )
            }
        // Example for the materials above: 25 pairs, 3 with a blank title or text, leave 22 valid
        // pairs; only the first 20 are sent, with titles trimmed and text as typed. Instructions
        // are sent only when not blank and are cut to 4000 characters.
        try {
            // The request goes out on Dispatchers.IO; the state updates below run back on the
            // scope's dispatcher.
            val resp = withContext(Dispatchers.IO) {
                api.startRecordingCorrection(
                    RecordingCorrectionStartReq(
                        recordId = recordId,
                        idempotencyKey = idempotencyKey,
                        correctionMode = mode,
                        instructions = current.instructions.takeIf { it.isNotBlank() }?.take(4000),
                        referenceMaterials = materials,
                        inWindow = pageVisible.get(),
                    ),
                ).handle()
            }
            // A successful start gives a run id. Underlines are cleared when no run was saved or
            // the saved run differs, so patch positions from an earlier run are not kept.
            if (resp.code == 200 && resp.data != null) {
                val data = resp.data!!
                val prevRunId = prefs.runId(recordId)
                if (prevRunId.isNullOrBlank() || prevRunId != data.runId) underlineStore.clear(recordId)
                _state.value = _state.value.copy(
                    correctionMode = data.correctionMode ?: mode,
                    modeHint = modeHintFor(data.correctionMode ?: mode),
                )
                // Hands over to persistAndPoll with the server's revision and status; from here
                // on, polling or the review load drives the phase.
                persistAndPoll(data.runId, data.resultRevision, data.status)
            } else if (resp.code == 10024 && resp.data != null) {
                // Code 10024 with data is answered by adopting the returned run, but only if that
                // run is still analyzing or already reviewable; any other status is shown as a
                // failure.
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
                // Builds a new state instead of copying, so mode, run id and accepted items are
                // dropped and only the code and canRetry remain.
                _state.value = AiCorrectV2UiState(
                    phase = AiCorrectV2Phase.Failed,
                    errorCode = resp.code,
                    canRetry = true,
                )
            } else {
                fail(resp.code)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives as this exception type; rethrowing it lets the scope
            // cancel normally instead of showing Failed.
            throw e
        } catch (e: Exception) {
            // Network or parsing errors carry no server code, so fail gets null and the UI shows a
            // generic failure.
            Timber.tag("AiCorrectV2Session").e(e, "%s", "start failed")
            fail(null)
        }
    }

    /**
     * Stores the revision, saves the task and then either polls or loads the review, depending on
     * the status.
     */
    private fun persistAndPoll(runId: String, revision: Int, status: String) {
        resultRevision = revision
        val prevRunId = prefs.runId(recordId)
        // Resets only when a different non-blank run was saved before. The first save of a run
        // therefore keeps earlier accepted items, while switching runs wipes them and the
        // underlines.
        val reset = !prevRunId.isNullOrBlank() && prevRunId != runId
        if (reset) {
            prefs.clearAccepted(recordId)
            underlineStore.clear(recordId)
        }
        // This save also writes the new run id, so later calls to prefs.runId compare against this
        // run.
        prefs.save(
            recordId = recordId,
            runId = runId,
            taskVersion = taskVersion,
            resultRevision = resultRevision,
            status = status,
            acceptedSnapshots = if (reset) emptyList() else null,
        )
        // Phase goes back to Analyzing even for reviewable runs, until loadReviewData sets the
        // real phase.
        _state.value = _state.value.copy(phase = AiCorrectV2Phase.Analyzing, runId = runId, acceptedItems = if (reset) emptyList() else _state.value.acceptedItems)
        // Reports visibility for the new run id, since setPageVisible could only report an earlier
        // run or none.
        RecordingCompletionWindowStateReporter.setCorrectionInWindow(runId, pageVisible.get())
        // Reviewable runs need no polling: any running poll loop is stopped, and the review is
        // loaded once in its own coroutine.
        if (RecordingCorrectionStatus.isTerminalReviewable(status)) {
            stopPolling()
            scope.launch { loadReviewData(runId, status) }
        } else {
            startPolling(runId)
        }
    }

    /**
     * Cancels the job and forgets it. Cancellation takes effect at the loop's next suspension or
     * isActive check.
     */
    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }


    // ── 轮询 ──

    private fun startPolling(runId: String) {
        // Restarts from a clean state: the old loop is stopped and the failure count reset, so the
        // first wait is the base interval.
        stopPolling()
        consecutivePollFailures = 0
        pollJob = scope.launch {
            if (!isActive) return@launch
            // The first fetch happens only after one interval, not at once.
            delay(pollBackoffMs(consecutivePollFailures))
            while (true) {
                // fetchDetail returns null both on exceptions and on handled error codes. For
                // those codes it has already called stopPolling, enterStale or fail, each of which
                // cancels this job, so the isActive check below ends the loop; only exceptions
                // lead to a retry with backoff.
                val detailResp = fetchDetail(runId)
                if (detailResp == null) {
                    consecutivePollFailures++
                } else {
                    consecutivePollFailures = 0
                    val resp = detailResp

                    // Server counters are taken from each detail and saved each round, so a
                    // reopened page resumes with the latest values.
                    taskVersion = resp.taskVersion
                    resultRevision = resp.resultRevision
                    analysisRevision = resp.analysisRevision

                    prefs.save(recordId, runId, taskVersion, resultRevision, resp.status)

                    // Mode, progress, stage, warnings and stop reasons follow the server, while
                    // phase stays Analyzing until a terminal status is handled below.
                    _state.value = _state.value.copy(
                        correctionMode = resp.correctionMode ?: _state.value.correctionMode,
                        progress = resp.progress?.toFloat(),
                        stage = resp.stage,
                        modeHint = modeHintFor(resp.correctionMode ?: _state.value.correctionMode),
                        warnings = resp.warnings ?: emptyList(),
                        stopReasons = resp.stopReasons ?: emptyList(),
                    )

                    // Order matters: analyzing statuses keep the loop going, reviewable ones load
                    // the review, and STALE, FAILED and CANCELLED end it with their own states.
                    // Any other status ends it as a generic failure.
                    when {
                        RecordingCorrectionStatus.isAnalyzing(resp.status) -> {
                            // continue polling
                        }
                        RecordingCorrectionStatus.isTerminalReviewable(resp.status) -> {
                            // The detail just fetched is passed on, so loadReviewData does not
                            // fetch it again.
                            loadReviewData(runId, resp.status, resp)
                            return@launch
                        }
                        resp.status == "STALE" -> {
                            enterStale(resp)
                            return@launch
                        }
                        resp.status == "FAILED" || resp.status == "CANCELLED" -> {
                            val errCode = resp.errorCode
                            // Example: FAILED with resultRevision 0 allows retry; FAILED with
                            // resultRevision 2, or CANCELLED, does not.
                            val canRetry = resp.status == "FAILED" && resp.resultRevision <= 0
                            fail(null, errCode, resp.errorMessage, canRetry, warnings = resp.warnings ?: emptyList(), stopReasons = resp.stopReasons ?: emptyList())
                            return@launch
                        }
                        else -> {
                            fail(null)
                            return@launch
                        }
                    }
                }

                // Checked before waiting so that a stopPolling during this round ends the loop
                // without another fetch.
                if (!isActive) return@launch
                delay(pollBackoffMs(consecutivePollFailures))
            }
        }
    }

    private fun pollBackoffMs(failures: Int): Long {
        // Example: with 0 failures the wait is 2000 ms.
        if (failures <= 0) return POLL_MS
        // Example: 1 failure gives 2 × 2000 = 4000 ms, 2 failures give 8000 ms, 3 failures give
        // 16000 ms. From 4 failures on, 1 shl 4 is 16 and is capped at 8, so the wait stays at
        // 16000 ms.
        val scale = (1 shl failures.coerceAtMost(4)).coerceAtMost(8)
        return scale * POLL_MS
    }

    /**
     * Returns the detail on 200; the data can still be null. Error codes change session state as
     * well as returning null, so callers outside polling, such as decide or revert, can find the
     * phase changed after this call.
     */
    private suspend fun fetchDetail(runId: String): RecordingCorrectionDetailResp? {
        return try {
            val resp = withContext(Dispatchers.IO) { api.getRecordingCorrectionDetail(RecordingCorrectionRunIdReq(runId = runId)).handle() }
            if (resp.code == 200) {
                resp.data
            } else if (resp.code == 10023) {
                // Stops polling itself, then replaces the whole state with a retryable Failed
                // state without run id or mode.
                stopPolling()
                _state.value = AiCorrectV2UiState(phase = AiCorrectV2Phase.Failed, errorCode = resp.code, canRetry = true)
                null
            } else if (resp.code == REV_CONFLICT || resp.code == 10020) {
                enterStale(null, resp.code)
                null
            } else {
                // Any other code becomes a failure, which also stops polling.
                fail(resp.code)
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions change no state; the caller treats null as a missing detail.
            Timber.tag("AiCorrectV2Session").e(e, "%s", "detail poll failed")
            null
        }
    }

    /**
     * Loads the full review in a fixed order: detail (unless given), result, then all candidate
     * pages. It then chooses Review, Incomplete, Success, EmptyNoChange or RecentResult.
     * preferSuccessWhenEmpty and appliedCountHint let decision flows report Success once the last
     * candidate is handled.
     */
    private suspend fun loadReviewData(
        runId: String,
        status: String?,
        detailHint: RecordingCorrectionDetailResp? = null,
        preferSuccessWhenEmpty: Boolean = false,
        appliedCountHint: Int = 0,
    ) {
        try {
            // A null detail is tolerated: the steps below only skip the detail-based fields, such
            // as feedback, warnings and progress.
            val detail = detailHint ?: fetchDetail(runId)
            detail?.let {
                taskVersion = it.taskVersion
                resultRevision = it.resultRevision
                analysisRevision = it.analysisRevision
            }
            // The result must load first, because it sets sourceTranscript, which toReviewItems
            // and the underline recorder depend on.
            val resultResp = withContext(Dispatchers.IO) { fetchResult(runId) }
            if (resultResp.code != 200 || resultResp.data == null) {
                fail(resultResp.code)
                return
            }
            val data = resultResp.data!!
            // A missing transcript is stored as empty, which leaves recordUnderlinePatches doing
            // nothing.
            sourceTranscript = data.sourceTranscript ?: ""
            resultRevision = data.resultRevision
            // Underline positions are checked against the current transcript text only when that
            // text is not blank.
            data.transcript
                ?.takeIf { it.isNotBlank() }
                ?.let { underlineStore.validateAgainstTranscript(recordId, it) }
            // A failing page does not fail the load; candidates from the pages read so far are
            // used.
            val allCandidates = fetchAllCandidates(runId)
            val candidateItems = withContext(Dispatchers.IO) { toReviewItems(allCandidates) }
            // needsRefresh only produces a log line in this method.
            if (candidateItems.any { it.needsRefresh }) {
                Timber.tag("AiCorrectV2Session").w("patch originalText mismatch; refreshing once")
            }
            val coverageFeedback = detail?.coverage?.feedback
            val coverage = coverageFeedback.toFeedbackView()
            // Accepted items come only from this run (memory first, then prefs) and are filled in
            // from matching candidates where their card body is missing.
            val accepted = enrichAcceptedItems(acceptedItemsForRun(runId), candidateItems)
            // Common fields for every outcome. canReanalyze starts false and is set to true only
            // for EmptyNoChange and RecentResult.
            val baseState = _state.value.copy(
                runId = runId,
                feedback = coverage,
                pendingCandidates = candidateItems,
                acceptedItems = accepted,
                canReanalyze = false,
                warnings = detail?.warnings.orEmpty(),
                stopReasons = detail?.stopReasons.orEmpty(),
                progress = detail?.progress?.toFloat(),
            )
            // Any pending candidate means review, whatever the status.
            if (candidateItems.isNotEmpty()) {
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Review,
                )
                return
            }

            // With nothing pending: INCOMPLETE shows its own phase; otherwise Success needs
            // preferSuccessWhenEmpty and some applied result, EmptyNoChange needs no revision and
            // no accepted items, and anything else is a recent result.
            if (status == "INCOMPLETE") {
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Incomplete,
                    errorMessage = detail?.errorMessage,
                    pendingCandidates = emptyList(),
                )
            } else if (preferSuccessWhenEmpty && (resultRevision > 0 || accepted.isNotEmpty())) {
                // Saves the task and marks it applied, so a later startIfNeeded resumes instead of
                // restarting.
                persistTask(runId, status ?: "COMPLETED", accepted)
                prefs.markApplied(recordId)
                // Example: hint 0 with 3 accepted items gives 3; hint 0 with none accepted but
                // resultRevision 2 gives 1; hint 2 gives 2.
                val appliedCount = appliedCountHint.takeIf { it > 0 }
                    ?: accepted.size.takeIf { it > 0 }
                    ?: 1
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Success,
                    pendingCandidates = emptyList(),
                    canReanalyze = false,
                    appliedCount = appliedCount,
                )
            } else if (resultRevision <= 0 && accepted.isEmpty()) {
                // Nothing changed on the server and nothing is accepted, so the feedback is
                // dropped and reanalysis is offered.
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.EmptyNoChange,
                    canReanalyze = true,
                    pendingCandidates = emptyList(),
                    feedback = null,
                )
            } else {
                // Results exist, but this was not a decision flow asking for Success, so the task
                // is saved without the applied mark.
                persistTask(runId, status ?: "COMPLETED", accepted)
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.RecentResult,
                    canReanalyze = true,
                    pendingCandidates = emptyList(),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any unexpected error becomes a generic failure, which also stops polling.
            Timber.tag("AiCorrectV2Session").e(e, "%s", "loadReviewData failed")
            fail(null)
        }
    }

    private suspend fun fetchAllCandidates(runId: String): List<RecordingCorrectionCandidate> {
        // Pages hold 50 candidates each. totalPages is held to at least 1, so a server answer of 0
        // still ends the loop after page 1.
        return fetchPaged { page ->
            val resp = withContext(Dispatchers.IO) {
                // Each page request runs on Dispatchers.IO.
                fetchCandidatesPageResp(runId, page)
            }
            // Anything but 200 with data returns null, which ends paging with the items collected
            // so far.
            if (resp.code == 200 && resp.data != null) {
                resp.data!!.items to resp.data!!.totalPages.coerceAtLeast(1)
            } else {
                null
            }
        }
    }

    // Loads pages starting at 1 until the loader returns null or the reported page count is reached.
    private suspend fun <T> fetchPaged(loader: suspend (Int) -> Pair<List<T>, Int>?): List<T> {
        // Example: page 1 reports 3 pages, so pages 2 and 3 follow. If page 2 gives null, only
        // page 1's items are returned. Each page's count replaces the last one, so a later page
        // can shorten or extend the loop.
        val acc = ArrayList<T>()
        var p = 1
        var totalPages = 1
        while (p <= totalPages) {
            val pair = loader(p) ?: break
            acc.addAll(pair.first)
            totalPages = pair.second
            p++
        }
        return acc
    }

    /**
     * Accept patches. When [selectedText] is null or blank, uses [AiCorrectV2CandidateItem.defaultSuggestion].
     * Sends `ACCEPT` only when no user verification is required and the chosen text equals the default suggestion;
     * otherwise sends `CUSTOM` (single patch: replaced with the chosen text; multi patch: each patch keeps its own
     * replacement text).
     */
    fun decideAccept(
        candidateId: String,
        selectedText: String? = null,
        onPublished: suspend () -> Unit
    ) {
        // Example: default suggestion "A". A selection of "B" sends CUSTOM; a blank or missing
        // selection uses "A" and sends ACCEPT, unless the candidate requires user verification,
        // which always sends CUSTOM.
        val value = _state.value
        // Checked again inside decide, but an early return here avoids building patches when
        // nothing will be sent.
        if (value.phase != AiCorrectV2Phase.Review || value.isBusy) return
        val cand = value.pendingCandidates.find { it.candidateId == candidateId } ?: return
        val chosen = selectedText?.takeIf { it.isNotBlank() } ?: cand.defaultSuggestion
        val usesDefault = chosen == cand.defaultSuggestion
        if (cand.userVerificationRequired || !usesDefault) {
            val patches = customPatchesForSelection(cand, chosen)
            decide(candidateId, "CUSTOM", patches, onPublished)
        } else {
            decide(candidateId, "ACCEPT", null, onPublished)
        }
    }

    private fun customPatchesForSelection(
        cand: AiCorrectV2CandidateItem,
        selected: String?
    ): List<RecordingCorrectionCustomPatch> {
        // Only a single-patch candidate takes the chosen text (a null choice becomes an empty
        // string). With several patches the chosen text is ignored, and each patch is resent with
        // its own replacementText.
        return if (cand.patches.size == 1) {
            listOf(RecordingCorrectionCustomPatch(patchId = cand.patches[0].patchId, replacementText = selected.orEmpty()))
        } else {
            cand.patches.map { p ->
                RecordingCorrectionCustomPatch(patchId = p.patchId, replacementText = p.replacementText)
            }
        }
    }

    fun decideReject(candidateId: String, onPublished: suspend () -> Unit) {
        // No checks here: decide checks the phase, busy state, run id and that the candidate is
        // pending.
        decide(candidateId, "REJECT", null, onPublished)
    }

    fun decideCustom(
        candidateId: String,
        customPatches: List<RecordingCorrectionCustomPatch>,
        onPublished: suspend () -> Unit
    ) {
        // The caller's patches are sent as given. decide also uses them for underlines and takes a
        // single patch's text as the accepted replacement.
        decide(candidateId, "CUSTOM", customPatches, onPublished)
    }

    fun openCustomEditor(candidateId: String) {
        // Only records which candidate is being edited; the phase is not checked.
        _state.value = _state.value.copy(customEditingCandidateId = candidateId)
    }

    fun closeCustomEditor() {
        // Clears the editing id without checking the phase.
        _state.value = _state.value.copy(customEditingCandidateId = null)
    }

    // Records one candidate decision and refreshes the review state afterwards.
    private fun decide(
        candidateId: String,
        action: String,
        customPatches: List<RecordingCorrectionCustomPatch>?,
        onPublished: suspend () -> Unit,
    ) {
        // These checks run before launch, while isBusy is set only inside the coroutine. Two calls
        // in quick succession can therefore both pass, and decideMutex then runs them one after
        // the other.
        val current = _state.value
        if (current.phase != AiCorrectV2Phase.Review) return
        if (current.isBusy) return
        val runId = current.runId ?: return
        // A var because a 10026 refresh replaces it with the server's newer version before the
        // retry.
        var candidate = current.pendingCandidates.firstOrNull { it.candidateId == candidateId } ?: return

        scope.launch {
            decideMutex.withLock {
                try {
                    // Busy state is built from the snapshot taken before launch, marking which
                    // candidate's card shows progress.
                    _state.value = current.copy(isBusy = true, busyCandidateId = candidateId)
                    // The same key is resent on 10030 retries, so the server can detect repeats;
                    // it changes only after a refresh, when the request content may change.
                    var requestUuid = UUID.randomUUID().toString()
                    var detailRefreshed = false
                    while (true) {
                        val resp = withContext(Dispatchers.IO) {
                            decideResp(runId, candidate, action, customPatches, requestUuid)
                        }
                        when {
                            resp.code == 200 -> {
                                val data = resp.data
                                if (data != null) {
                                    resultRevision = data.resultRevision
                                }
                                // For ACCEPT and CUSTOM this is true whatever publishStatus says;
                                // for REJECT only publishStatus decides. Both of its uses below
                                // also require an accepting action.
                                val published = data?.publishStatus == "PUBLISHED" || action == "ACCEPT" || action == "CUSTOM"
                                val mergedAccepted = _state.value.acceptedItems.toMutableList()
                                val isAccepted = action == "ACCEPT" || action == "CUSTOM"
                                if (isAccepted) {
                                    // A replacement is recorded only when exactly one custom patch
                                    // with non-blank text was sent; otherwise the accepted item
                                    // keeps the candidate's own text.
                                    val replacement = customPatches?.singleOrNull()?.replacementText?.takeIf { it.isNotBlank() }
                                    // Guards against a double entry if the same candidate is
                                    // decided again.
                                    if (mergedAccepted.none { it.candidateId == candidateId }) {
                                        mergedAccepted.add(candidate.toAcceptedItem(replacement))
                                    }
                                    // Underline positions are recorded from the candidate's raw
                                    // data and the sent patches before the review is reloaded.
                                    recordUnderlinePatches(
                                        runId,
                                        CorrectionUnderlineMapper.appliedPatchesFromCandidate(
                                            candidateId,
                                            candidate.raw,
                                            customPatches,
                                            replacement,
                                        ),
                                    )
                                    // Saved before the reload, so the accepted snapshot survives
                                    // even if loadReviewData fails.
                                    persistTask(runId, "COMPLETED", mergedAccepted)
                                    if (published) {
                                        // Errors from the callback are swallowed, so a failed
                                        // outside refresh does not undo a decision the server
                                        // already accepted.
                                        runCatching { onPublished() }
                                    }
                                }
                                // Written before the reload because acceptedItemsForRun reads the
                                // in-memory list first.
                                _state.value = _state.value.copy(acceptedItems = mergedAccepted)
                                val advance = isAccepted && published
                                // Example: an accepted and published decision passes true and a
                                // hint of 1, so accepting the last candidate ends in Success with
                                // appliedCount 1. A reject passes false and 0.
                                loadReviewData(runId, "COMPLETED", null, advance, if (advance) 1 else 0)
                                // Clears the busy flags in whatever phase the reload produced, and
                                // writes the merged accepted list on top of the reloaded one.
                                _state.value = _state.value.copy(
                                    acceptedItems = mergedAccepted,
                                    isBusy = false,
                                    busyCandidateId = null,
                                    errorMessage = null,
                                )
                                break
                            }

                            // Refresh the detail once, then retry with a new request id if the candidate is still pending.
                            resp.code == 10026 && !detailRefreshed -> {
                                // Only one refresh per decision; a second 10026 falls to the else
                                // branch and fails.
                                detailRefreshed = true
                                val detail = fetchDetail(runId)
                                if (detail != null) {
                                    resultRevision = detail.resultRevision
                                    taskVersion = detail.taskVersion
                                }
                                // Reloads the review so pendingCandidates shows the server's
                                // current versions.
                                loadReviewData(runId, detail?.status ?: "COMPLETED", detail)
                                requestUuid = UUID.randomUUID().toString()
                                // The reload does not touch the busy flags, but they are set again
                                // so the card keeps its progress state during the retry.
                                _state.value = _state.value.copy(isBusy = true, busyCandidateId = candidateId)
                                // After the refresh, if the candidate is no longer pending,
                                // retrying is pointless, so this fails with 10026. Otherwise the
                                // retry sends the refreshed candidate.
                                val refreshedCandidate = _state.value.pendingCandidates.firstOrNull { it.candidateId == candidateId }
                                if (refreshedCandidate == null) {
                                    fail(resp.code)
                                    break
                                }
                                candidate = refreshedCandidate
                            }

                            // Retry the same request after a short pause.
                            resp.code == 10030 -> delay(1000)

                            // A revision conflict ends the decision and moves the session to
                            // RecentResult or Stale through enterStale.
                            resp.code == REV_CONFLICT -> {
                                enterStale(null, resp.code)
                                break
                            }

                            else -> {
                                // Every other code ends the loop as a failure, which replaces the
                                // state and so also clears isBusy.
                                fail(resp.code)
                                break
                            }
                        }
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so cancelling the scope ends the decision and releases the mutex
                    // through withLock.
                    throw ce
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "%s", "decide failed")
                    fail(null)
                }
            }
        }
    }

    /**
     * Applies the chosen suggestion of every pending candidate. Candidates that keep
     * their default suggestion and need no user verification are accepted in one batch;
     * the others are decided one by one under the decide mutex. Afterwards the review
     * data is reloaded.
     */
    fun applyAll(selections: Map<String, String>, onSuccessRefresh: suspend () -> Unit) {
        val current = _state.value
        // Same synchronous guard as decide: nothing happens outside Review or while busy.
        if (current.phase != AiCorrectV2Phase.Review || current.isBusy) return
        val runId = current.runId ?: return
        val pendingCandidates = current.pendingCandidates
        // With nothing pending there is nothing to send, and isBusy stays untouched.
        if (pendingCandidates.isEmpty()) return

        // Snapshot by id, so candidates can still be turned into accepted items after a refresh
        // drops them from pendingCandidates.
        val pendingSnapshot = pendingCandidates.associateBy { it.candidateId }
        val acceptAllIds = mutableListOf<String>()
        val customWorks = mutableListOf<Pair<AiCorrectV2CandidateItem, String>>()
        // Example: c1 selected "x" while its default is "y" goes to customWorks; c2 without a
        // selection and without verification goes to acceptAllIds; c3 that requires verification
        // goes to customWorks even when it keeps its default.
        for (item in pendingCandidates) {
            val selected = selections[item.candidateId]?.takeIf { it.isNotBlank() } ?: item.defaultSuggestion
            if (!item.userVerificationRequired && selected == item.defaultSuggestion) {
                acceptAllIds.add(item.candidateId)
                continue
            }
            customWorks.add(item to selected)
        }

        scope.launch {
            decideMutex.withLock {
                try {
                    // Clears error and banner messages along with setting busy, so old messages do
                    // not show during the batch.
                    _state.value = current.copy(isBusy = true, errorMessage = null, bannerMessage = null)
                    // One working list, shared with both helpers, so each accepted candidate is
                    // added once across the batch.
                    val accepted = _state.value.acceptedItems.toMutableList()
                    var appliedCount = 0
                    if (acceptAllIds.isNotEmpty()) {
                        val acceptedCount = acceptAllLocked(runId, acceptAllIds, accepted, selections, pendingSnapshot)
                        // A negative count means the helper has already set Failed or Stale state,
                        // so the batch stops here without persisting.
                        if (acceptedCount < 0) return@withLock
                        appliedCount += acceptedCount
                    }
                    for ((item, selected) in customWorks) {
                        // Skips candidates already in the accepted list.
                        if (accepted.any { it.candidateId == item.candidateId }) continue
                        // Prefer the latest version of the candidate from the current state
                        val latest = _state.value.pendingCandidates.firstOrNull { it.candidateId == item.candidateId } ?: item
                        // false means the helper has already set Failed or Stale, so the rest of
                        // the custom work is not sent.
                        if (!decideCustomLocked(runId, latest, selected, accepted)) return@withLock
                        appliedCount++
                    }
                    // Saved before the outside refresh and the reload, so the accepted snapshot is
                    // stored even if the reload fails.
                    persistTask(runId, "COMPLETED", accepted)
                    // Callback errors are ignored, as in decide.
                    runCatching { onSuccessRefresh() }
                    _state.value = _state.value.copy(acceptedItems = accepted)
                    // Always asks for Success when nothing stays pending, with a count of at least
                    // 1.
                    loadReviewData(runId, "COMPLETED", null, true, appliedCount.coerceAtLeast(1))
                    val value = _state.value
                    _state.value = value.copy(
                        acceptedItems = accepted,
                        isBusy = false,
                        errorMessage = null,
                        appliedCount = if (value.phase == AiCorrectV2Phase.Success) {
                            // Example: 3 applied here, and loadReviewData set 3 from the same
                            // hint, gives 3. The count is only adjusted when the phase is Success;
                            // other phases keep their value.
                            appliedCount.coerceAtLeast(value.appliedCount)
                        } else {
                            value.appliedCount
                        },
                        bannerMessage = null
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag("AiCorrectV2Session").e(e, "%s", "applyAll failed")
                    fail(null)
                }
            }
        }
    }

    /**
     * Sends one accept-all request for [initialIds]. Returns the applied count, 0 when nothing
     * is left to accept after a refresh, or -1 on failure.
     */
    private suspend fun acceptAllLocked(
        runId: String,
        initialIds: List<String>,
        accepted: MutableList<AiCorrectV2AcceptedItem>,
        selections: Map<String, String>,
        pendingById: Map<String, AiCorrectV2CandidateItem>,
    ): Int {
        // Reuse the pending key so a retried request is not applied twice
        var idempotencyKey = acceptIdempotencyKey
            ?: UUID.randomUUID().toString().also { acceptIdempotencyKey = it }
        // Both the ids and the candidate map can be replaced by one refresh; refreshed marks that
        // the refresh has been used.
        var ids = initialIds
        var candidatesById = pendingById
        var refreshed = false
        while (true) {
            // Sent with the current resultRevision as the expected revision.
            val resp: ApiResponse<RecordingCorrectionAcceptAllResp> = withContext(Dispatchers.IO) {
                acceptAllLockedResp(runId, ids, idempotencyKey)
            }
            if (resp.code == 200) {
                // Example: the server reports appliedCount 0 or none for 4 ids, so 4 is returned;
                // a reported 3 returns 3.
                val applied = resp.data?.appliedCount?.takeIf { it > 0 } ?: ids.size
                if (resp.data != null) {
                    resultRevision = resp.data!!.resultRevision
                }
                // The request has succeeded, so the next applyAll needs a new key.
                acceptIdempotencyKey = null
                val patches = mutableListOf<CorrectionAppliedPatch>()
                for (id in ids) {
                    // Already-accepted ids are skipped, so a retry after a refresh does not
                    // duplicate cards.
                    if (accepted.any { it.candidateId == id }) continue
                    val item = candidatesById[id]
                        ?: _state.value.pendingCandidates.firstOrNull { it.candidateId == id }
                    // Falls back to the live pending list, then to a bare item with only the id,
                    // so every applied id gets an accepted entry even without candidate data.
                    accepted.add(item?.toAcceptedItem(selections[id]) ?: AiCorrectV2AcceptedItem(candidateId = id))
                    if (item != null) {
                        patches.addAll(
                            CorrectionUnderlineMapper.appliedPatchesFromCandidate(
                                id,
                                item.raw,
                                appliedReplacement = selections[id],
                            )
                        )
                    }
                }
                // Underline patches are only built for ids whose candidate data was found.
                recordUnderlinePatches(runId, patches)
                _state.value = _state.value.copy(acceptedItems = accepted)
                return applied
            }
            if (resp.code == 10026 && !refreshed) {
                // The review data changed on the server: reload it once and retry with what is still pending
                refreshed = true
                val detail: RecordingCorrectionDetailResp? = fetchDetail(runId)
                if (detail != null) {
                    resultRevision = detail.resultRevision
                    taskVersion = detail.taskVersion
                }
                val status = detail?.status ?: "COMPLETED"
                // Reloading can change the phase: with nothing left pending it may go to Success,
                // RecentResult or EmptyNoChange.
                loadReviewData(runId, status, detail)

                val state = _state.value
                // Refreshed candidates override the snapshot entries with the same id, and ids
                // missing after the refresh keep their old data.
                candidatesById = candidatesById + state.pendingCandidates.associateBy { it.candidateId }
                // Recomputed with the same rule applyAll used, so only candidates still pending
                // and still eligible are resent.
                val retryIds = state.pendingCandidates
                    .filter { item ->
                        !item.userVerificationRequired &&
                            (selections[item.candidateId]?.takeIf { it.isNotBlank() }
                                ?: item.defaultSuggestion) == item.defaultSuggestion
                    }
                    .map { it.candidateId }
                // The refresh left Review, so there is nothing to accept: the batch fails with
                // 10026.
                if (state.phase != AiCorrectV2Phase.Review) {
                    fail(resp.code)
                    return -1
                }
                if (retryIds.isEmpty()) {
                    // Nothing eligible is left, so the key is dropped and 0 lets applyAll go on
                    // with the custom work.
                    acceptIdempotencyKey = null
                    _state.value = state.copy(isBusy = true)
                    return 0
                }
                ids = retryIds
                // The id set changed, so a new key is used and stored for a possible repeat.
                idempotencyKey = UUID.randomUUID().toString()
                acceptIdempotencyKey = idempotencyKey
                _state.value = state.copy(isBusy = true)
                continue
            }
            // Waits one second and resends the same ids with the same key, repeating for as long
            // as the server answers 10030.
            if (resp.code == 10030) {
                delay(1000L)
                continue
            }
            if (resp.code == REV_CONFLICT) {
                enterStale(null, resp.code)
                return -1
            }
            // Any other code fails the batch; the stored key is kept for a later applyAll.
            fail(resp.code)
            return -1
        }
    }

    /**
     * Sends a custom correction decision for [item] and reacts to the server's answer.
     * Returns true when the decision was accepted.
     */
    private suspend fun decideCustomLocked(
        runId: String,
        item: AiCorrectV2CandidateItem,
        customText: String,
        nextAccepted: MutableList<AiCorrectV2AcceptedItem>
    ): Boolean {
        var currentItem = item
        // A new key for each attempt; it is kept through 10030 waits and replaced after a refresh.
        var currentKey = UUID.randomUUID().toString()
        // A revision conflict is refreshed and retried only once.
        var conflictRetried = false
        while (true) {
            // Patches are rebuilt in every round, so a refreshed candidate's patch ids are used.
            val patches = customPatchesForSelection(currentItem, customText)
            // Marks this candidate as busy so the UI shows which card is being applied in the
            // batch.
            _state.value = _state.value.copy(
                isBusy = true,
                busyCandidateId = currentItem.candidateId,
            )

            val result = withContext(Dispatchers.IO) {
                decideCustomLockedResp(
                    runId = runId,
                    working = currentItem,
                    patches = patches,
                    attemptKey = currentKey,
                )
            }

            if (result.code == 200) {
                // The revision is taken only when data is present; otherwise the previous value
                // stays.
                result.data?.let { resultRevision = it.resultRevision }
                if (nextAccepted.none { it.candidateId == currentItem.candidateId }) {
                    // customText is stored as the replacement even when several patches kept their
                    // own texts.
                    nextAccepted.add(currentItem.toAcceptedItem(customText))
                }
                val selectedPatches = customPatchesForSelection(currentItem, customText)
                // Underline patches come from the same selection that was sent.
                val appliedPatches = CorrectionUnderlineMapper
                    .appliedPatchesFromCandidate(currentItem.candidateId, currentItem.raw, selectedPatches, customText)
                recordUnderlinePatches(runId, appliedPatches)
                // Publishes a copy, so later changes to the working list do not change the
                // published state.
                _state.value = _state.value.copy(acceptedItems = nextAccepted.toList())
                return true
            }

            when {
                // One refresh and one retry per candidate; a second 10026 falls to the else branch
                // and fails.
                result.code == 10026 && !conflictRetried -> {
                    conflictRetried = true
                    val refreshed = fetchDetail(runId)
                    refreshed?.let {
                        resultRevision = it.resultRevision
                        taskVersion = it.taskVersion
                    }
                    val status = refreshed?.status ?: "COMPLETED"
                    loadReviewData(runId, status, refreshed)
                    // A candidate no longer pending after the refresh has been handled elsewhere,
                    // so the batch stops with 10026.
                    val sameCandidate = _state.value.pendingCandidates.firstOrNull {
                        it.candidateId == currentItem.candidateId
                    }
                    if (sameCandidate == null) {
                        fail(result.code)
                        return false
                    }
                    currentItem = sameCandidate
                    currentKey = UUID.randomUUID().toString()
                    _state.value = _state.value.copy(isBusy = true)
                    continue
                }

                // Same wait-and-resend rule as the other decision loops, with the same key.
                result.code == 10030 -> {
                    delay(1000)
                    continue
                }

                // Stops the batch after enterStale has replaced the state.
                result.code == REV_CONFLICT -> {
                    enterStale(null, result.code)
                    return false
                }

                else -> {
                    // Any other code fails the batch, so applyAll returns right after this.
                    fail(result.code)
                    return false
                }
            }
        }
    }

    /**
     * Reverts an accepted candidate of the current run. Does nothing while busy,
     * without a run, or when the candidate is not among the accepted items.
     */
    fun revert(candidateId: String, onPublished: suspend () -> Unit) {
        val snapshot = _state.value
        // Only isBusy, a run id and the accepted list are checked, so a revert is possible outside
        // Review as well.
        if (snapshot.isBusy) return
        val runId = snapshot.runId ?: return
        if (snapshot.acceptedItems.none { it.candidateId == candidateId }) return
        scope.launch {
            decideMutex.withLock {
                // Busy state comes from the snapshot taken before launch, as in decide.
                _state.value = snapshot.copy(
                    isBusy = true,
                    busyCandidateId = candidateId
                )
                // One key for this revert; no resend happens in this method.
                val requestId = UUID.randomUUID().toString()
                try {
                    val response = withContext(Dispatchers.IO) {
                        revertCandidate(runId, candidateId, requestId)
                    }
                    when (response.code) {
                        200 -> {
                            // Keeps the current revision when the response carries none.
                            resultRevision = response.data?.resultRevision ?: resultRevision
                            val next =
                                _state.value.acceptedItems.filter { it.candidateId != candidateId }
                            _state.value = _state.value.copy(
                                acceptedItems = next
                            )
                            // Persists the shorter list and remaps underlines before calling out
                            // and reloading, so both reflect the revert even if later steps fail.
                            persistTask(runId, "COMPLETED", next)
                            remapUnderlineAfterRevert(candidateId)
                            runCatching { onPublished() }
                            // Reloads the review only when the run is reviewable; otherwise the
                            // phase stays as it was.
                            val detail = fetchDetail(runId)
                            if (detail != null && RecordingCorrectionStatus.isTerminalReviewable(detail.status)) loadReviewData(
                                runId,
                                detail.status,
                                detail
                            )
                            // The revert's list overrides whatever the reload computed for
                            // accepted items.
                            _state.value = _state.value.copy(
                                isBusy = false,
                                busyCandidateId = null,
                                acceptedItems = next
                            )
                        }

                        // The candidate no longer exists on the server; it is removed locally as
                        // if reverted, and the error is shown.
                        RESOURCE_NOT_FOUND -> {
                            val next =
                                _state.value.acceptedItems.filter { it.candidateId != candidateId }
                            _state.value = _state.value.copy(
                                acceptedItems = next
                            )
                            // Keeps the saved status instead of forcing COMPLETED.
                            persistTask(runId, prefs.status(recordId) ?: "COMPLETED", next)
                            remapUnderlineAfterRevert(candidateId)
                            val detail = fetchDetail(runId)
                            if (detail != null && RecordingCorrectionStatus.isTerminalReviewable(detail.status)) loadReviewData(
                                runId,
                                detail.status,
                                detail
                            )
                            val message =
                                appContext.getString(R.string.error_server_resource_not_found)
                            // Here the accepted list is recomputed from this run's data after the
                            // reload, not taken from next.
                            _state.value = _state.value.copy(
                                isBusy = false,
                                busyCandidateId = null,
                                errorMessage = message,
                                acceptedItems = acceptedItemsForRun(runId)
                            )
                            // Shows the same message as errorMessage in a short toast.
                            ToastUtils.showShort(appContext, message)
                        }

                        // Both paths replace the state, which also clears the busy flags.
                        REV_CONFLICT -> enterStale(null, response.code)
                        else -> fail(response.code)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "%s", "revert failed")
                    fail(null)
                }
            }
        }
    }
    fun retry() {
        val current = _state.value
        // Retry needs an existing run and no request in flight.
        if (current.isBusy) return
        val runId = current.runId ?: return
        // Example: canRetry false in Review returns here; phase Failed or Incomplete passes even
        // when canRetry is false.
        if (!current.canRetry && current.phase != AiCorrectV2Phase.Failed && current.phase != AiCorrectV2Phase.Incomplete) return
        // Once results exist (resultRevision above zero) a retry is refused regardless of phase.
        if (resultRevision > 0) return
        scope.launch {
            // Busy is set from the snapshot taken before launch.
            _state.value = current.copy(isBusy = true)
            try {
                val resp = withContext(Dispatchers.IO) { retryRecording(runId) }
                val data = resp.data
                if (resp.code == 200 && data != null) {
                    // The server returns the new task version; the old run's revision, transcript,
                    // key, accepted items and underlines are reset below.
                    taskVersion = data.taskVersion
                    analysisRevision = null
                    sourceTranscript = ""
                    acceptIdempotencyKey = null
                    prefs.clearAccepted(recordId)
                    underlineStore.clear(recordId)
                    // A new state keeps only the mode and the new run id, so old warnings and
                    // errors are gone.
                    _state.value = AiCorrectV2UiState(
                        phase = AiCorrectV2Phase.Analyzing,
                        correctionMode = current.correctionMode,
                        runId = data.runId,
                        modeHint = modeHintFor(current.correctionMode),
                        acceptedItems = emptyList(),
                    )
                    // Revision 0 is passed, so persistAndPoll sets resultRevision back to zero; a
                    // new run id also makes it clear the stored accepted data.
                    persistAndPoll(data.runId, 0, data.status)
                } else {
                    // A retry refused by the server is shown as a failure with its code.
                    fail(resp.code)
                }
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown before the generic handling below.
                if (e is CancellationException) throw e
                Timber.tag(TAG).e(e, "%s", "retry failed")
                fail(null)
            }
        }
    }

    fun reanalyze() {
        val current = _state.value
        if (current.isBusy) return
        // Only from phases where results are final.
        if (
            current.phase != AiCorrectV2Phase.RecentResult &&
            current.phase != AiCorrectV2Phase.EmptyNoChange &&
            current.phase != AiCorrectV2Phase.Success
        ) return
        // The old run's key, revision, transcript, accepted items and underlines are reset
        // synchronously, before the new start.
        acceptIdempotencyKey = null
        analysisRevision = null
        sourceTranscript = ""
        prefs.clearAccepted(recordId)
        underlineStore.clear(recordId)
        // 回 Analyzing 并带上 hint。
        _state.value = current.copy(
            phase = AiCorrectV2Phase.Analyzing,
            correctionMode = "fast_v1",
            errorMessage = null,
            modeHint = modeHintFor("fast_v1"),
            pendingCandidates = emptyList(),
            acceptedItems = emptyList(),
            busyCandidateId = null,
            isBusy = false,
            bannerMessage = null,
        )
        // startInternal reads the cleared state, including instructions and reference materials,
        // which are kept from the current state.
        scope.launch { startInternal() }
    }

    fun clearBanner() {
        // Only the banner is cleared; no phase check is made.
        _state.value = _state.value.copy(bannerMessage = null)
    }

    fun loadObservation(observationId: String) {
        // Needs a run id and a non-blank observation id; otherwise nothing changes.
        val rid = _state.value.runId ?: return
        if (observationId.isBlank()) return
        scope.launch {
            // Shows loading for this observation at once, replacing any observation shown before.
            _state.value = _state.value.copy(
                observation = AiCorrectV2ObservationState(
                    observationId = observationId,
                    loading = true,
                ),
            )
            try {
                val resp: ApiResponse<RecordingCorrectionObservationResp> = withContext(Dispatchers.IO) {
                    fetchObservation(rid, observationId)
                }
                val data = resp.data
                // A 200 response without an observation body is treated like a miss.
                if (resp.code == 200 && data?.observation != null) {
                    _state.value = _state.value.copy(
                        observation = AiCorrectV2ObservationState(
                            observationId = observationId,
                            loading = false,
                            body = data.observation?.body,
                        ),
                    )
                } else {
                    // Non-200 codes and missing data both show the same fixed error text.
                    _state.value = _state.value.copy(
                        observation = AiCorrectV2ObservationState(
                            observationId = observationId,
                            loading = false,
                            error = "Not found",
                        ),
                    )
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Timber.tag(TAG).e(e, "%s", "observation failed")
                // The exception message, which may be null, is shown as the error.
                _state.value = _state.value.copy(
                    observation = AiCorrectV2ObservationState(
                        observationId = observationId,
                        loading = false,
                        error = e.message,
                    ),
                )
            }
        }
    }

    fun clearObservation() {
        // Only the observation panel is cleared.
        _state.value = _state.value.copy(observation = null)
    }

    /**
     * 「完成任务」——结算当前分析结果。忙碌时不处理；
     * Analyzing/Review/EmptyNoChange → 异步结束；
     * RecentResult → 有本地成功标记则本地结束，否则异步结束；Success → 本地结束并标记已应用；
     * Setup/Incomplete/Failed/Stale → 清除本地任务后结束；Idle → 直接回调 onFinished(false)。
     */
    fun interruptAndFinish(onFinished: (Boolean) -> Unit) {
        val current = _state.value
        // Ignored while busy, so a running decision or retry cannot be interrupted here.
        if (current.isBusy) return
        when (current.phase) {
            AiCorrectV2Phase.Analyzing -> {
                val runId = current.runId
                // The runId is read before launch; cancellation and clearing happen in the
                // coroutine, and the callback always gets false.
                scope.launch { analyzingFinish(runId, onFinished) }
            }
            AiCorrectV2Phase.Review,
            AiCorrectV2Phase.EmptyNoChange,
            -> {
                val runId = current.runId
                val featureDisabled = current.featureDisabled
                // The featureDisabled flag is read before launch, since the state is reset before
                // the callback runs.
                scope.launch { reviewFinish(runId, onFinished, featureDisabled) }
            }
            AiCorrectV2Phase.RecentResult -> {
                val featureDisabled = current.featureDisabled
                // The applied mark set by a Success or stale path lets this finish locally without
                // cancelling on the server.
                if (prefs.hasApplied(recordId)) {
                    stopPolling()
                    // The accepted items are saved so the next open can restore them.
                    current.runId?.let { runId ->
                        persistTask(
                            runId,
                            prefs.status(recordId) ?: "COMPLETED",
                            current.acceptedItems,
                        )
                    }
                    // Replaced by a default-constructed state, dropping the run and its items.
                    _state.value = AiCorrectV2UiState()
                    onFinished(featureDisabled)
                } else {
                    val runId = current.runId
                    scope.launch { recentFinish(runId, onFinished, featureDisabled) }
                }
            }
            AiCorrectV2Phase.Success -> {
                stopPolling()
                // Success is saved and marked applied, so a later startIfNeeded resumes this run
                // instead of starting a new one.
                current.runId?.let { runId ->
                    persistTask(runId, prefs.status(recordId) ?: "COMPLETED", current.acceptedItems)
                    prefs.markApplied(recordId)
                }
                val featureDisabled = current.featureDisabled
                _state.value = AiCorrectV2UiState()
                onFinished(featureDisabled)
            }
            AiCorrectV2Phase.Setup,
            AiCorrectV2Phase.Incomplete,
            AiCorrectV2Phase.Failed,
            AiCorrectV2Phase.Stale,
            -> {
                stopPolling()
                // These phases keep nothing: the stored task is cleared before the reset.
                prefs.clear(recordId)
                val featureDisabled = current.featureDisabled
                _state.value = AiCorrectV2UiState()
                onFinished(featureDisabled)
            }
            // Nothing was started, so the callback runs at once with false.
            AiCorrectV2Phase.Idle -> onFinished(false)
        }
    }

    private fun persistTask(
        runId: String,
        status: String,
        accepted: List<AiCorrectV2AcceptedItem>? = null,
    ) {
        // With accepted null, both the id list and the snapshots are passed as null.
        prefs.save(
            recordId = recordId,
            runId = runId,
            taskVersion = taskVersion,
            resultRevision = resultRevision,
            status = status,
            acceptedCandidateIds = accepted?.map { it.candidateId },
            acceptedSnapshots = accepted,
        )
    }

    /** 同 runId 返回已接受卡片（内存优先，否则取持久化快照），跨 runId 返空。 */
    private fun acceptedItemsForRun(runId: String): List<AiCorrectV2AcceptedItem> {
        val liveRunId = _state.value.runId?.takeIf { it.isNotBlank() }
        // Example: the state holds run A and the caller asks for run B, so the result is empty.
        // The same holds when prefs saved a different non-blank run.
        if (liveRunId != null && liveRunId != runId) return emptyList()
        val storedRunId = prefs.runId(recordId)
        if (!storedRunId.isNullOrBlank() && storedRunId != runId) return emptyList()
        val inMemory = _state.value.acceptedItems
        // Memory wins when it holds items; prefs are read only while memory is empty.
        if (inMemory.isNotEmpty()) return inMemory
        // 内存还没放下卡片时从持久化补（同 run）。
        if (storedRunId == runId) return prefs.acceptedSnapshots(recordId)
        return emptyList()
    }

    /**
     * 合并已接受项与待处理候选：已有卡片正文的项保持不变；缺正文时用同 candidateId 的候选补全。
     * 无变化时返回原列表。
     */
    private fun enrichAcceptedItems(
        accepted: List<AiCorrectV2AcceptedItem>,
        pending: List<AiCorrectV2CandidateItem>,
    ): List<AiCorrectV2AcceptedItem> {
        // Nothing to merge when either list is empty, and the original list is returned unchanged.
        if (accepted.isEmpty() || pending.isEmpty()) return accepted
        val byCid = pending.associateBy { it.candidateId }
        var changed = false
        // Example: an accepted item without a card body whose candidate is still pending is
        // rebuilt from that candidate, keeping its non-blank defaultSuggestion as the replacement.
        val merged = accepted.map { item ->
            if (item.hasCardBody) return@map item
            val candidate = byCid[item.candidateId] ?: return@map item
            changed = true
            candidate.toAcceptedItem(item.defaultSuggestion.takeIf { it.isNotBlank() })
        }
        // Returns the original list when nothing changed.
        return if (changed) merged else accepted
    }
    private fun RecordingCorrectionFeedback?.toFeedbackView(): AiCorrectV2FeedbackView? {
        if (this == null) return null
        val items = this.items.orEmpty()
        val labels = this.statusLabels.orEmpty()
        val md = this.markdown?.takeIf { it.isNotBlank() }
        // Returns null when there are no items and the markdown is blank, so the UI hides an empty
        // panel.
        if (items.isEmpty() && md == null) return null
        return AiCorrectV2FeedbackView(
            markdown = md,
            items = items,
            statusLabels = labels,
        )
    }

    suspend fun cancelAndWait(runId: String) {
        // Polling stops first, so the loop cannot overwrite state while the cancel runs.
        stopPolling()
        try {
            val ack = withContext(Dispatchers.IO) {
                // Sends the current taskVersion as expectedTaskVersion, with a new key for each
                // call.
                api.cancelRecordingCorrection(
                    RecordingCorrectionCancelReq(
                        runId = runId,
                        expectedTaskVersion = taskVersion,
                        idempotencyKey = UUID.randomUUID().toString(),
                    ),
                ).handle()
            }
            // A refused cancel ends the call without waiting; state is not changed here.
            if (ack.code != 200 || ack.data == null) return
            val data = ack.data ?: return
            taskVersion = data.taskVersion
            // Only CANCEL_REQUESTED needs waiting; any other answer means the cancel is settled.
            if (data.status != "CANCEL_REQUESTED") return
            // Cancellation is asynchronous: poll the detail every two seconds, up to fifteen times.
            for (i in 0 until 15) {
                delay(2000L)
                // The quiet fetch changes no session state; a failed poll simply stops waiting.
                val d = fetchDetailQuiet(runId) ?: return
                taskVersion = d.taskVersion
                val status = d.status
                // The wait goes on only while the status stays CANCEL_REQUESTED and counts as
                // analyzing. With 15 rounds of 2 seconds it lasts at most about 30 seconds.
                if (status == "CANCELLED") return
                if (!RecordingCorrectionStatus.isAnalyzing(status)) return
                if (status != "CANCEL_REQUESTED") return
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine can be cancelled during the wait.
            throw e
        } catch (e: Exception) {
            // Other errors are only logged; the caller goes on to clear local state anyway.
            Timber.tag(TAG).e(e, "%s", "cancel failed")
        }
    }

    /**
     * Unlike fetchDetail, error codes and exceptions here only produce null and never change the
     * phase.
     */
    private suspend fun fetchDetailQuiet(runId: String): RecordingCorrectionDetailResp? = try {
        val r = withContext(Dispatchers.IO) {
            api.getRecordingCorrectionDetail(RecordingCorrectionRunIdReq(runId)).handle()
        }
        if (r.code == 200) r.data else null
    } catch (_: Exception) {
        null
    }

    /** Stop polling without server cancel. */
    fun stopLocalPollingOnly() {
        // Leaves the server run going and prefs untouched, so startIfNeeded can resume it later.
        stopPolling()
    }

    private fun enterStale(
        detail: RecordingCorrectionDetailResp?,
        errorCode: Int? = null,
    ) {
        // Polling stops and underlines are dropped, since their positions may no longer match the
        // server text.
        stopPolling()
        underlineStore.clear(recordId)
        val runId = detail?.runId ?: _state.value.runId
        // Falls back to saved snapshots when memory holds none.
        val accepted = _state.value.acceptedItems.ifEmpty { prefs.acceptedSnapshots(recordId) }
        // With accepted items the session shows them as a recent result and marks the task
        // applied; without them the task is cleared and the phase is Stale.
        if (accepted.isNotEmpty()) {
            if (runId != null && runId.isNotBlank()) {
                persistTask(
                    runId = runId,
                    status = prefs.status(recordId) ?: "COMPLETED",
                    accepted = accepted,
                )
                prefs.markApplied(recordId)
            }
            // The code defaults to REV_CONFLICT; retry is turned off because results already
            // exist.
            _state.value = AiCorrectV2UiState(
                phase = AiCorrectV2Phase.RecentResult,
                runId = runId,
                acceptedItems = accepted,
                errorCode = errorCode ?: REV_CONFLICT,
                errorMessage = detail?.errorMessage,
                warnings = detail?.warnings.orEmpty(),
                stopReasons = detail?.stopReasons.orEmpty(),
                canRetry = false,
            )
            return
        }
        // Nothing worth keeping, so the stored task is removed before showing Stale.
        prefs.clear(recordId)
        _state.value = AiCorrectV2UiState(
            phase = AiCorrectV2Phase.Stale,
            errorCode = errorCode ?: REV_CONFLICT,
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
        stopPolling()
        // A numeric code wins; otherwise the server's string code is parsed. Example: code null
        // with "10031" gives 10031, which allows a retry.
        val numCode = if (code != null) code else errorCodeStr?.toIntOrNull()
        // The current phase is read before the state is replaced, so a failure while Incomplete
        // stays retryable.
        val localRetry = canRetry ||
            _state.value.phase == AiCorrectV2Phase.Incomplete ||
            numCode == 10033 ||
            numCode == 10031
        // A new state keeps only mode and run id, dropping candidates and accepted items. Retry is
        // offered only while resultRevision is zero or below, and featureDisabled is set when the
        // code is 10023.
        _state.value = AiCorrectV2UiState(
            phase = AiCorrectV2Phase.Failed,
            correctionMode = _state.value.correctionMode,
            runId = _state.value.runId,
            errorCode = numCode,
            errorMessage = errorMessage,
            featureDisabled = numCode == 10023,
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
        // Nothing is recorded without patches or without a transcript to place them in.
        if (patches.isEmpty() || sourceTranscript.isBlank()) return
        // Store errors are only logged, so an underline problem does not fail a decision the
        // server accepted.
        runCatching {
            underlineStore.appendAccepted(
                recordId = recordId,
                runId = runId,
                resultRevision = resultRevision,
                sourceTranscript = sourceTranscript,
                newPatches = patches,
                publishedTranscript = publishedTranscript,
            )
        }.onFailure { Timber.tag(TAG).w(it, "%s", "recordUnderlinePatches failed") }
    }

    private fun remapUnderlineAfterRevert(candidateId: String) {
        // Drops the reverted candidate's patches and remaps the rest at the current revision.
        runCatching {
            underlineStore.removeCandidateAndRemap(
                recordId,
                candidateId,
                resultRevision,
                null,
            )
        }.onFailure {
            // If remapping fails, all underlines for the recording are removed.
            Timber.tag(TAG).w(it, "%s", "remapUnderlineAfterRevert failed")
            underlineStore.clear(recordId)
        }
    }

    // ── Server calls (joined from the FetchCandidatesPageResp/DecideResp/... pieces) ──

    private suspend fun fetchCandidatesPageResp(runId: String, page: Int): ApiResponse<RecordingCorrectionCandidatesPageResp> =
        api.getRecordingCorrectionCandidatesPage(RecordingCorrectionCandidatesPageReq(runId, page, 50)).handle()

    /**
     * Called inside withContext(Dispatchers.IO) by loadReviewData.
     */
    private suspend fun fetchResult(runId: String): ApiResponse<RecordingCorrectionResultResp> =
        api.getRecordingCorrectionResult(RecordingCorrectionResultReq(runId = runId)).handle()

    /** Loads one observation by run and observation id. */
    private suspend fun fetchObservation(runId: String, observationId: String): ApiResponse<RecordingCorrectionObservationResp> =
        api.getRecordingCorrectionObservationDetail(
            RecordingCorrectionObservationReq(runId = runId, observationId = observationId),
        ).handle()

    /** Each call gets a new random idempotency key; the current taskVersion is sent as the expected one. */
    private suspend fun retryRecording(runId: String): ApiResponse<RecordingCorrectionRetryResp> =
        api.retryRecordingCorrection(
            RecordingCorrectionRetryReq(
                runId = runId,
                expectedTaskVersion = taskVersion,
                idempotencyKey = UUID.randomUUID().toString(),
                inWindow = pageVisible.get(),
            ),
        ).handle()

    /** The caller supplies the idempotency key, so a resend can reuse it. */
    private suspend fun revertCandidate(runId: String, candidateId: String, key: String): ApiResponse<RecordingCorrectionDecideResp> =
        api.revertRecordingCorrection(
            RecordingCorrectionRevertReq(
                runId = runId,
                candidateId = candidateId,
                expectedResultRevision = resultRevision,
                idempotencyKey = key,
            ),
        ).handle()

    /**
     * Candidates are mapped against sourceTranscript; those that yield no item are dropped.
     */
    private fun toReviewItems(candidates: List<RecordingCorrectionCandidate>): List<AiCorrectV2CandidateItem> =
        candidates.mapNotNull { it.toV2ReviewItem(sourceTranscript) }

    /** Decide the given candidate with the given action. */
    private suspend fun decideResp(
        runId: String,
        item: AiCorrectV2CandidateItem,
        action: String,
        customPatches: List<RecordingCorrectionCustomPatch>?,
        attemptKey: String,
    ): ApiResponse<RecordingCorrectionDecideResp> =
        api.decideRecordingCorrection(
            RecordingCorrectionDecideReq(
                runId = runId,
                candidateId = item.candidateId,
                candidateVersion = item.candidateVersion,
                expectedResultRevision = resultRevision,
                action = action,
                customPatches = customPatches,
                idempotencyKey = attemptKey,
            ),
        ).handle()

    /** Always sends CUSTOM with non-null patches. */
    private suspend fun decideCustomLockedResp(
        runId: String,
        working: AiCorrectV2CandidateItem,
        patches: List<RecordingCorrectionCustomPatch>,
        attemptKey: String,
    ): ApiResponse<RecordingCorrectionDecideResp> = decideResp(runId, working, "CUSTOM", patches, attemptKey)

    /** Accepts all listed candidates in one request, with the current resultRevision as the expected one. */
    private suspend fun acceptAllLockedResp(
        runId: String,
        candidateIds: List<String>,
        attemptKey: String,
    ): ApiResponse<RecordingCorrectionAcceptAllResp> =
        api.acceptAllRecordingCorrections(
            RecordingCorrectionAcceptAllReq(
                runId = runId,
                expectedResultRevision = resultRevision,
                candidateIds = candidateIds,
                idempotencyKey = attemptKey,
            ),
        ).handle()

    /** Analyzing: cancel the server run, then release local state; always reports false. */
    private suspend fun analyzingFinish(runId: String?, onFinished: (Boolean) -> Unit) {
        // The run is cancelled and waited on only when an id exists; prefs are cleared and the
        // state reset either way.
        if (!runId.isNullOrBlank()) cancelAndWait(runId)
        prefs.clear(recordId)
        _state.value = AiCorrectV2UiState()
        onFinished(false)
    }

    /** Review/EmptyNoChange: stop server work then release local state, reporting [disabled]. */
    private suspend fun reviewFinish(runId: String?, onFinished: (Boolean) -> Unit, disabled: Boolean) {
        // Same cancel, wait and clear sequence as analyzingFinish, but the callback receives the
        // feature flag captured before the reset.
        if (!runId.isNullOrBlank()) cancelAndWait(runId)
        prefs.clear(recordId)
        _state.value = AiCorrectV2UiState()
        onFinished(disabled)
    }

    /** RecentResult without a local applied mark: same as [reviewFinish]. */
    private suspend fun recentFinish(runId: String?, onFinished: (Boolean) -> Unit, disabled: Boolean) {
        // Delegates unchanged, so this phase cancels the server run too.
        reviewFinish(runId, onFinished, disabled)
    }

    /**
     * Returns null for every mode, so every modeHint set in this class is null.
     */
    private fun modeHintFor(mode: String): String? = null
}
