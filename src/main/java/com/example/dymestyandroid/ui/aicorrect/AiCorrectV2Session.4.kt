package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate
import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * Holds the correction state for one recording and publishes it through state.
 */
class AiCorrectV2Session(
    val recordId: String,
    private val prefs: AiCorrectTaskPrefs,
    private val underlineStore: CorrectionUnderlineStore,
) {
    private val _state = MutableStateFlow(AiCorrectV2UiState())
    val state: StateFlow<AiCorrectV2UiState> = _state
    private var taskVersion = 0
    private var resultRevision = 0
    private var sourceTranscript: String? = null
    private var analysisRevision: String? = null

    private suspend fun loadReviewData(
        runId: String,
        status: String?,
        detailHint: RecordingCorrectionDetailResp? = null,
        preferSuccessWhenEmpty: Boolean = false,
        appliedCountHint: Int = 0,
    ) {
        try {
            // A caller-supplied detail skips the fetch. If detail is null, the stored versions
            // keep their previous values.
            val detail = detailHint ?: fetchDetail(runId)
            detail?.let {
                taskVersion = it.taskVersion
                resultRevision = it.resultRevision
                analysisRevision = it.analysisRevision
            }
            val resultResp = withContext(Dispatchers.IO) { loadResultResp(recordId, runId) }
            if (resultResp.code != 200 || resultResp.data == null) {
                fail(resultResp.code)
                return
            }
            val data = resultResp.data!!
            sourceTranscript = data.sourceTranscript ?: ""
            // The result response's revision overrides the one taken from detail, and the
            // empty-state branches below read this value.
            resultRevision = data.resultRevision
            data.transcript
                ?.takeIf { it.isNotBlank() }
                ?.let { underlineStore.validateAgainstTranscript(recordId, it) }
            val allCandidates = fetchAllCandidates(runId)
            val candidateItems = withContext(Dispatchers.IO) { loadCandidateItems(recordId, allCandidates) }
            if (candidateItems.any { it.needsRefresh }) {
                Timber.tag("AiCorrectV2Session").w("patch originalText mismatch; refreshing once")
            }
            val coverageFeedback = detail?.coverage?.feedback
            val coverage = toFeedbackView(coverageFeedback)
            val accepted = enrichAcceptedItems(acceptedItemsForRun(runId), candidateItems)
            val baseState = _state.value.copy(
                activeRunId = runId,
                coverage = coverage,
                pendingCandidates = candidateItems,
                acceptedItems = accepted,
                underlinePatchCount = null,
                noticeMessage = null,
                armed = false,
                materialSourceChanged = false,
                warnings = detail?.warnings.orEmpty(),
                stopReasons = detail?.stopReasons.orEmpty(),
                activeProgressPercent = detail?.progress?.toFloat(),
            )
            // Any pending candidate means Review, whatever the status. The hint is set only for an
            // INCOMPLETE run with no stored result.
            if (candidateItems.isNotEmpty()) {
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Review,
                    emptyNoChangeHint = status == "INCOMPLETE" && resultRevision <= 0,
                )
                return
            }

            // INCOMPLETE is checked before the success and empty branches, so an unfinished run is
            // never reported as applied.
            if (status == "INCOMPLETE") {
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Incomplete,
                    failureReason = detail?.errorMessage,
                    emptyNoChangeHint = resultRevision <= 0,
                    pendingCandidates = emptyList(),
                )
            } else if (preferSuccessWhenEmpty && (resultRevision > 0 || accepted.isNotEmpty())) {
                persistTask(runId, status, accepted)
                prefs.markApplied(recordId)
                // The caller's hint wins, then the accepted count, then 1. Hint 0 with 2 accepted
                // gives 2; both 0 gives 1, because Success here still means something was applied.
                val appliedCount = appliedCountHint.takeIf { it > 0 }
                    ?: accepted.size.takeIf { it > 0 }
                    ?: 1
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.Success,
                    pendingCandidates = emptyList(),
                    emptyNoChangeHint = false,
                    armed = false,
                    finalAppliedCountHint = appliedCount,
                )
            } else if (resultRevision <= 0 && accepted.isEmpty()) {
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.EmptyNoChange,
                    emptyNoChangeHint = false,
                    armed = true,
                    pendingCandidates = emptyList(),
                    coverage = null,
                )
            } else {
                persistTask(runId, status, accepted)
                _state.value = baseState.copy(
                    phase = AiCorrectV2Phase.RecentResult,
                    emptyNoChangeHint = false,
                    armed = true,
                    pendingCandidates = emptyList(),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so a cancelled coroutine stays cancelled instead
            // of being shown as a failure.
            throw e
        } catch (e: Exception) {
            Timber.tag("AiCorrectV2Session").e(e, "%s", "loadReviewData failed")
            fail(null)
        }
    }

    private suspend fun fetchAllCandidates(runId: String): List<RecordingCorrectionCandidate> {
        return fetchPaged { page ->
            val resp = withContext(Dispatchers.IO) {
                loadCandidatesPage(recordId, runId, page)
            }
            if (resp.code == 200 && resp.data != null) {
                // A reported page count of 0 is raised to 1.
                resp.data!!.items to resp.data!!.totalPages.coerceAtLeast(1)
            } else {
                null
            }
        }
    }
}
