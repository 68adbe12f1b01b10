package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RecordingCorrectionAcceptAllResp
import com.example.dymestyandroid.api.RecordingCorrectionDetailResp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.util.UUID

class AiCorrectV2Session {
    private var acceptIdempotencyKey: String? = null
    private var resultRevision: Int = 0
    private val _state = MutableStateFlow(AiCorrectV2UiState())
    private var taskVersion: Int = 0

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
        var ids = initialIds
        var candidatesById = pendingById
        var refreshed = false
        while (true) {
            val resp: ApiResponse<RecordingCorrectionAcceptAllResp> = withContext(Dispatchers.IO) {
                api.acceptAllRecordingCorrection(runId, ids, idempotencyKey)
            }
            if (resp.code == 200) {
                // A missing or non-positive appliedCount falls back to the number of ids sent, so
                // 3 ids with appliedCount 0 return 3.
                val applied = resp.data?.appliedCount?.takeIf { it > 0 } ?: ids.size
                if (resp.data != null) {
                    resultRevision = resp.data!!.resultRevision
                }
                // Cleared only on success, so the next accept starts with a new key.
                acceptIdempotencyKey = null
                val patches = mutableListOf<Any>()
                for (id in ids) {
                    // Skip ids already accepted so a repeated id adds no second entry or patch.
                    if (accepted.any { it.candidateId == id }) continue
                    val item = candidatesById[id]
                        ?: _state.value.pendingCandidates.firstOrNull { it.candidateId == id }
                    accepted.add(item?.toAcceptedItem(selections[id]) ?: AiCorrectV2AcceptedItem(candidateId = id))
                    if (item != null) {
                        patches.addAll(
                            CorrectionUnderlineMapper.appliedPatchesFromCandidate(
                                id,
                                item.raw,
                                selection = selections[id],
                            )
                        )
                    }
                }
                recordUnderlinePatches(runId, patches)
                _state.value = _state.value.copy(acceptedItems = accepted)
                return applied
            }
            // Only one refresh per call; a second 10026 falls through to fail and returns -1.
            if (resp.code == 10026 && !refreshed) {
                // The review data changed on the server: reload it once and retry with what is still pending
                refreshed = true
                val detail: RecordingCorrectionDetailResp? = fetchDetail(runId)
                if (detail != null) {
                    resultRevision = detail.resultRevision
                    taskVersion = detail.taskVersion
                }
                // A missing detail is loaded as COMPLETED.
                val status = detail?.status ?: "COMPLETED"
                loadReviewData(runId, status, detail)

                val state = _state.value
                // Refreshed candidates replace earlier entries with the same id.
                candidatesById = candidatesById + state.pendingCandidates.associateBy { it.candidateId }
                // Retry only candidates that need no verification and whose selection, with blank
                // meaning none, is the default suggestion.
                val retryIds = state.pendingCandidates
                    .filter { item ->
                        !item.userVerificationRequired &&
                            (selections[item.candidateId]?.takeIf { it.isNotBlank() }
                                ?: item.defaultSuggestion) == item.defaultSuggestion
                    }
                    .map { it.candidateId }
                if (state.phase != AiCorrectV2Phase.Review) {
                    fail(resp.code)
                    return -1
                }
                if (retryIds.isEmpty()) {
                    acceptIdempotencyKey = null
                    _state.value = state.copy(isAccepting = true)
                    return 0
                }
                ids = retryIds
                // The retry sends a different id list, so it gets a new key instead of the pending
                // one.
                idempotencyKey = UUID.randomUUID().toString()
                acceptIdempotencyKey = idempotencyKey
                _state.value = state.copy(isAccepting = true)
                continue
            }
            // Waits one second, then resends the same ids with the same key.
            if (resp.code == 10030) {
                delay(1000L)
                continue
            }
            if (resp.code == 10027) {
                enterStale(null, resp.code)
                return -1
            }
            fail(resp.code)
            return -1
        }
    }
}
