package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RecordingCorrectionObservationResp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiCorrectV2Session(
    private val scope: CoroutineScope,
    private val recordId: String,
    private val prefs: AiCorrectTaskPrefs,
    private val underlineStore: CorrectionUnderlineStore,
    private val _state: MutableStateFlow<AiCorrectV2UiState>,
) {
    private var taskVersion: Int = 0
    private var resultRevision: Int = 0
    private var analysisRevision: String? = null
    private var sourceTranscript: String = ""
    private var acceptIdempotencyKey: String? = null

    private companion object {
        private const val TAG = "AiCorrectV2Session"
    }
    fun retry() {
        val current = _state.value
        if (current.isBusy) return
        val runId = current.runId ?: return
        if (!current.canRetry && current.phase != AiCorrectV2Phase.Failed && current.phase != AiCorrectV2Phase.Incomplete) return
        // Once a result revision has been recorded, retry is refused even in a Failed or
        // Incomplete phase.
        if (resultRevision > 0) return
        scope.launch {
            // The busy flag is set on the snapshot taken before launch, so state changes made in
            // between are overwritten.
            _state.value = current.copy(isBusy = true)
            try {
                val resp = withContext(Dispatchers.IO) { retryCorrection(runId) }
                val data = resp.data
                if (resp.code == 200 && data != null) {
                    taskVersion = data.taskVersion
                    // A new run starts with no source transcript or accept key. Accepted items and
                    // underlines are cleared so the previous run's items don't show against the
                    // new runId.
                    analysisRevision = null
                    sourceTranscript = ""
                    acceptIdempotencyKey = null
                    prefs.clearAccepted(recordId)
                    underlineStore.clear(recordId)
                    // A fresh state is built rather than copied, so candidates, banner and
                    // observation from the old run are dropped. Only correctionMode carries over.
                    _state.value = AiCorrectV2UiState(
                        phase = AiCorrectV2Phase.Analyzing,
                        correctionMode = current.correctionMode,
                        runId = data.runId,
                        modeHint = modeHintFor(current.correctionMode),
                        acceptedItems = emptyList(),
                    )
                    persistAndPoll(data.runId, 0, data.status)
                } else {
                    fail(resp.code)
                }
            } catch (e: Exception) {
                // Rethrow cancellation so a cancelled scope ends the coroutine instead of being
                // reported as a failed retry.
                if (e is CancellationException) throw e
                Timber.tag(TAG).e(e, "%s", "retry failed")
                fail(null)
            }
        }
    }

    fun reanalyze() {
        val current = _state.value
        if (current.isBusy) return
        if (
            current.phase != AiCorrectV2Phase.RecentResult &&
            current.phase != AiCorrectV2Phase.EmptyNoChange &&
            current.phase != AiCorrectV2Phase.Success
        ) return
        // Same reset as a retry, but the mode is forced to fast_v1 and the same session state is
        // reused through copy.
        acceptIdempotencyKey = null
        analysisRevision = null
        sourceTranscript = ""
        prefs.clearAccepted(recordId)
        underlineStore.clear(recordId)
        // 回 Analyzing 并带上 hint。
        _state.value = current.copy(
            phase = AiCorrectV2Phase.Analyzing,
            correctionMode = "fast_v1",
            error = null,
            modeHint = modeHintFor("fast_v1"),
            activeCandidates = emptyList(),
            acceptedItems = emptyList(),
            currentCandidate = null,
            isRunActionBusy = false,
            isBusy = false,
            banner = null,
        )
        // Launched after the state is already Analyzing with isBusy false.
        scope.launch { startInternal() }
    }

    fun clearBanner() {
        _state.value = _state.value.copy(banner = null)
    }

    fun loadObservation(observationId: String) {
        // The runId is read once here. The result is applied to whatever state exists when the
        // request returns.
        val rid = _state.value.runId ?: return
        if (observationId.isBlank()) return
        scope.launch {
            _state.value = _state.value.copy(
                observationState = AiCorrectV2ObservationState(
                    observationId = observationId,
                    isLoading = true,
                ),
            )
            try {
                val resp: ApiResponse<RecordingCorrectionObservationResp> = withContext(Dispatchers.IO) {
                    loadObservationResp(rid, observationId)
                }
                val data = resp.data
                // A 200 response without an observation is shown the same as a failed lookup.
                if (resp.code == 200 && data?.observation != null) {
                    _state.value = _state.value.copy(
                        observationState = AiCorrectV2ObservationState(
                            observationId = observationId,
                            isLoading = false,
                            body = data.observation.body,
                        ),
                    )
                } else {
                    _state.value = _state.value.copy(
                        observationState = AiCorrectV2ObservationState(
                            observationId = observationId,
                            isLoading = false,
                            error = "Not found",
                        ),
                    )
                }
            } catch (e: Exception) {
                // Rethrow cancellation so leaving the scope is not shown as an observation error.
                if (e is CancellationException) throw e
                Timber.tag(TAG).e(e, "%s", "observation failed")
                _state.value = _state.value.copy(
                    observationState = AiCorrectV2ObservationState(
                        observationId = observationId,
                        isLoading = false,
                        error = e.message,
                    ),
                )
            }
        }
    }

    fun clearObservation() {
        _state.value = _state.value.copy(observationState = null)
    }

    /**
     * 「完成任务」——结算当前分析结果。忙碌时不处理；
     * Analyzing/Review/EmptyNoChange → 异步结束；
     * RecentResult → 有本地成功标记则本地结束，否则异步结束；Success → 本地结束并标记已应用；
     * Setup/Incomplete/Failed/Stale → 清除本地任务后结束；Idle → 直接回调 onFinished(false)。
     */
    fun interruptAndFinish(onFinished: (Boolean) -> Unit) {
        val current = _state.value
        if (current.isBusy) return
        when (current.phase) {
            AiCorrectV2Phase.Analyzing -> {
                // The runId is captured before launch so later state changes cannot redirect the
                // finish.
                val runId = current.runId
                scope.launch { analyzingFinish(runId, onFinished) }
            }
            AiCorrectV2Phase.Review,
            AiCorrectV2Phase.EmptyNoChange,
            -> {
                val runId = current.runId
                val featureDisabled = current.featureDisabled
                scope.launch { reviewFinish(runId, onFinished, featureDisabled) }
            }
            AiCorrectV2Phase.RecentResult -> {
                val featureDisabled = current.featureDisabled
                // Applied locally, so finish at once: persist with the stored status (default
                // COMPLETED), then reset to Idle before the callback.
                if (prefs.hasApplied(recordId)) {
                    stopPolling()
                    current.runId?.let { runId ->
                        persistTask(
                            runId,
                            prefs.status(recordId) ?: "COMPLETED",
                            current.acceptedItems,
                        )
                    }
                    _state.value = AiCorrectV2UiState()
                    onFinished(featureDisabled)
                } else {
                    val runId = current.runId
                    scope.launch { recentFinish(runId, onFinished, featureDisabled) }
                }
            }
            AiCorrectV2Phase.Success -> {
                stopPolling()
                current.runId?.let { runId ->
                    persistTask(runId, prefs.status(recordId) ?: "COMPLETED", current.acceptedItems)
                    // Only marked applied when a runId exists to persist against.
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
                // The stored task is discarded entirely, so nothing resumes from it later.
                prefs.clear(recordId)
                val featureDisabled = current.featureDisabled
                _state.value = AiCorrectV2UiState()
                onFinished(featureDisabled)
            }
            // Idle always reports false, whatever featureDisabled holds.
            AiCorrectV2Phase.Idle -> onFinished(false)
        }
    }

    private fun persistTask(
        runId: String,
        status: String,
        accepted: List<AiCorrectV2AcceptedItem>? = null,
    ) {
        prefs.save(
            recordId = recordId,
            runId = runId,
            taskVersion = taskVersion,
            resultRevision = resultRevision,
            status = status,
            acceptedItemIds = accepted?.map { it.candidateId },
            acceptedSnapshots = accepted,
        )
    }

    /** 同 runId 返回已接受卡片（内存优先，否则取持久化快照），跨 runId 返空。 */
    private fun acceptedItemsForRun(runId: String): List<AiCorrectV2AcceptedItem> {
        // A blank runId counts as unknown and does not block. Example: live "r2" and requested
        // "r1" gives empty.
        val liveRunId = _state.value.runId?.takeIf { it.isNotBlank() }
        if (liveRunId != null && liveRunId != runId) return emptyList()
        val storedRunId = prefs.runId(recordId)
        if (!storedRunId.isNullOrBlank() && storedRunId != runId) return emptyList()
        val inMemory = _state.value.acceptedItems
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
        if (accepted.isEmpty() || pending.isEmpty()) return accepted
        // On duplicate candidateId the last candidate wins.
        val byCid = pending.associateBy { it.candidateId }
        var changed = false
        val merged = accepted.map { item ->
            if (item.hasCardBody) return@map item
            val candidate = byCid[item.candidateId] ?: return@map item
            changed = true
            // A blank default suggestion is passed as null.
            toAcceptedItem(candidate, item.defaultSuggestion.takeIf { it.isNotBlank() })
        }
        // With no change, the same list instance is returned.
        return if (changed) merged else accepted
    }

}
