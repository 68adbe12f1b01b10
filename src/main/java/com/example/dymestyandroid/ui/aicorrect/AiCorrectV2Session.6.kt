package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.ApiClient
import com.example.dymestyandroid.api.RecordingCorrectionCustomPatch
import com.example.dymestyandroid.api.RecordingCorrectionDecideReq
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

class AiCorrectV2Session {

    /**
     * SupervisorJob keeps one failed decision from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val decideMutex = Mutex()

    private val _state = MutableStateFlow(AiCorrectV2UiState())
    val state: StateFlow<AiCorrectV2UiState> = _state.asStateFlow()
    private var resultRevision: Int = 0
    private var taskVersion: Int = 0

    // Records one candidate decision and refreshes the review state afterwards.
    private fun decide(
        candidateId: String,
        action: String,
        customPatches: List<RecordingCorrectionCustomPatch>?,
        onPublished: suspend () -> Unit,
    ) {
        val current = _state.value
        if (current.phase != AiCorrectV2Phase.Review) return
        if (current.isBusy) return
        val runId = current.runId ?: return
        val candidate = current.pendingCandidates.firstOrNull { it.candidateId == candidateId } ?: return

        scope.launch {
            // Serialises decisions so each request carries the resultRevision left by the previous
            // one.
            decideMutex.withLock {
                try {
                    _state.value = current.copy(isBusy = true, activeCandidateId = candidateId)
                    // Kept across 10030 retries so the same decision is resent with one id; it is
                    // replaced only after a 10026 detail refresh.
                    var requestUuid = UUID.randomUUID().toString()
                    var detailRefreshed = false
                    while (true) {
                        val resp = withContext(Dispatchers.IO) {
                            ApiClient.api.decideRecordingCorrection(
                                runId,
                                RecordingCorrectionDecideReq(
                                    candidateId = candidate.candidateId,
                                    action = action,
                                    customPatches = customPatches,
                                    resultRevision = resultRevision,
                                    decisionRequestUuid = requestUuid,
                                ),
                            )
                        }
                        when {
                            resp.code == 200 -> {
                                val data = resp.data
                                if (data != null) {
                                    // Later requests in this session send this newer revision.
                                    resultRevision = data.resultRevision
                                }
                                // ACCEPT and CUSTOM always count as published whatever
                                // publishStatus says, so advance below equals isAccepted.
                                val published = data?.publishStatus == "PUBLISHED" || action == "ACCEPT" || action == "CUSTOM"
                                val mergedAccepted = _state.value.acceptedItems.toMutableList()
                                val isAccepted = action == "ACCEPT" || action == "CUSTOM"
                                if (isAccepted) {
                                    // A replacement is used only when there is exactly one custom
                                    // patch with non-blank text; otherwise null.
                                    val replacement = customPatches?.singleOrNull()?.replacementText?.takeIf { it.isNotBlank() }
                                    // Skips the add if this candidate is already accepted, so a
                                    // repeated decision never duplicates an item.
                                    if (mergedAccepted.none { it.candidateId == candidateId }) {
                                        mergedAccepted.add(candidate.toAcceptedItem(replacement))
                                    }
                                    recordUnderlinePatches(
                                        runId,
                                        CorrectionUnderlineMapper.appliedPatchesFromCandidate(
                                            candidateId,
                                            candidate.raw,
                                            customPatches,
                                            replacement,
                                        ),
                                    )
                                    persistTask(runId, "COMPLETED", mergedAccepted)
                                    if (published) {
                                        // A failing publish callback must not stop the review
                                        // refresh and busy reset below.
                                        runCatching { onPublished() }
                                    }
                                }
                                // Merged list is written before loadReviewData and again after it,
                                // so the final state carries it whatever that refresh wrote.
                                _state.value = _state.value.copy(acceptedItems = mergedAccepted)
                                val advance = isAccepted && published
                                loadReviewData(runId, "COMPLETED", null, advance, if (advance) 1 else 0)
                                _state.value = _state.value.copy(
                                    acceptedItems = mergedAccepted,
                                    isBusy = false,
                                    activeCandidateId = null,
                                    errorMessage = null,
                                )
                                break
                            }

                            // Refresh the detail once, then retry with a new request id if the candidate is still pending.
                            resp.code == 10026 && !detailRefreshed -> {
                                detailRefreshed = true
                                val detail = fetchDetail(runId)
                                if (detail != null) {
                                    resultRevision = detail.resultRevision
                                    taskVersion = detail.taskVersion
                                }
                                loadReviewData(runId, detail?.status ?: "COMPLETED", detail)
                                requestUuid = UUID.randomUUID().toString()
                                _state.value = _state.value.copy(isBusy = true, activeCandidateId = candidateId)
                                // After the refresh, if the candidate is no longer pending,
                                // retrying is pointless, so this fails with 10026.
                                if (_state.value.pendingCandidates.none { it.candidateId == candidateId }) {
                                    fail(resp.code)
                                    break
                                }
                            }

                            // Retry the same request after a short pause.
                            resp.code == 10030 -> delay(1000)

                            resp.code == 10027 -> {
                                enterStale(null, resp.code)
                                break
                            }

                            else -> {
                                fail(resp.code)
                                break
                            }
                        }
                    }
                } catch (ce: CancellationException) {
                    // Rethrown so scope cancellation ends the coroutine instead of being shown as
                    // a failure.
                    throw ce
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "%s", "decide failed")
                    fail(null)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AiCorrectV2Session"
    }
}
