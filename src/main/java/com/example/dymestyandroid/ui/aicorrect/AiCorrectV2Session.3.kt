package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import com.example.dymestyandroid.api.RecordingCorrectionRunIdReq
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.handle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiCorrectV2Session {
    private var analysisRevision: String? = null
    private var consecutivePollFailures = 0

    internal lateinit var recordId: String
    private lateinit var scope: CoroutineScope
    internal lateinit var prefs: AiCorrectTaskPrefs

    private var pollJob: Job? = null

    internal var taskVersion = 0
    internal var resultRevision = 0

    internal val _state = MutableStateFlow(AiCorrectV2UiState())

    // ── 轮询 ──

    private fun startPolling(runId: String) {
        // Cancels any earlier job so only one poll loop writes to _state at a time.
        stopPolling()
        consecutivePollFailures = 0
        pollJob = scope.launch {
            if (!isActive) return@launch
            // The first request is also delayed, by 2000 ms, because the counter was just reset.
            delay(pollBackoffMs(consecutivePollFailures))
            while (true) {
                val detailResp = fetchDetail(runId)
                if (detailResp == null) {
                    consecutivePollFailures++
                } else {
                    consecutivePollFailures = 0
                    val resp = detailResp

                    taskVersion = resp.taskVersion
                    resultRevision = resp.resultRevision
                    analysisRevision = resp.analysisRevision

                    // Persisted on every successful poll, not only when the run finishes.
                    prefs.save(recordId, runId, taskVersion, resultRevision, resp.status)

                    _state.value = _state.value.copy(
                        correctionMode = resp.correctionMode ?: _state.value.correctionMode,
                        progress = resp.progress?.toFloat(),
                        stage = resp.stage,
                        modeHint = modeHintFor(resp.correctionMode ?: _state.value.correctionMode),
                        warnings = resp.warnings ?: emptyList(),
                        stopReasons = resp.stopReasons ?: emptyList(),
                    )

                    when {
                        RecordingCorrectionStatus.isAnalyzing(resp.status) -> {
                            // continue polling
                        }
                        RecordingCorrectionStatus.isTerminalReviewable(resp.status) -> {
                            loadReviewData(runId, resp.status, resp)
                            return@launch
                        }
                        resp.status == "STALE" -> {
                            enterStale(resp)
                            return@launch
                        }
                        resp.status == "FAILED" || resp.status == "CANCELLED" -> {
                            val errCode = resp.errorCode
                            // Retry is offered only for FAILED runs that produced no result
                            // revision. CANCELLED runs are never retryable.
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

                if (!isActive) return@launch
                delay(pollBackoffMs(consecutivePollFailures))
            }
        }
    }

    private fun pollBackoffMs(failures: Int): Long {
        if (failures <= 0) return 2000L
        // Doubles 2000 ms per consecutive failure and caps at 16000 ms. For example, 0 gives 2000,
        // 1 gives 4000, 2 gives 8000, and 3 or more gives 16000.
        val scale = (1 shl failures.coerceAtMost(4)).coerceAtMost(8)
        return scale * 2000L
    }

    /**
     * Returns null on any non-200 code or exception, and the loop counts each null as a failure.
     * Non-200 codes also set failed or stale state here.
     */
    private suspend fun fetchDetail(runId: String): RecordingCorrectionDetailResp? {
        return try {
            val resp = withContext(Dispatchers.IO) { api.getRecordingCorrectionDetail(RecordingCorrectionRunIdReq(runId = runId)).handle() }
            if (resp.code == 200) {
                resp.data
            } else if (resp.code == 10023) {
                // Replaces the whole state with a fresh retryable Failed state, so progress, stage
                // and warnings are dropped.
                _state.value = AiCorrectV2UiState(phase = AiCorrectV2Phase.Failed, errorCode = resp.code, canRetry = true)
                null
            } else if (resp.code == 10027 || resp.code == 10020) {
                enterStale(null, resp.code)
                null
            } else {
                fail(resp.code)
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("AiCorrectV2Session").e(e, "%s", "detail poll failed")
            null
        }
    }

}
