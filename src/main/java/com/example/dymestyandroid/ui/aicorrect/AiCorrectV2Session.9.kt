package com.example.dymestyandroid.ui.aicorrect

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class AiCorrectV2Session {
    private var taskVersion: Int = 0
    private var resultRevision: Int = 0
    private val _state = MutableStateFlow(AiCorrectV2UiState())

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
        var currentKey = UUID.randomUUID().toString()
        // A revision conflict is refreshed and retried only once.
        var conflictRetried = false
        while (true) {
            val patches = customPatchesForSelection(currentItem, customText)
            _state.value = _state.value.copy(
                deciding = true,
                decidingCandidateId = currentItem.candidateId,
            )

            val result = withContext(Dispatchers.IO) {
                decideRequest(
                    runId = runId,
                    item = currentItem,
                    patches = patches,
                    idempotencyKey = currentKey,
                )
            }

            if (result.code == 200) {
                // The revision is kept unchanged when the response has no data.
                result.data?.let { resultRevision = it.resultRevision }
                // A retried or repeated decision never adds a second accepted entry for the same
                // candidate.
                if (nextAccepted.none { it.candidateId == currentItem.candidateId }) {
                    nextAccepted.add(currentItem.toAcceptedItem(customText))
                }
                val selectedPatches = customPatchesForSelection(currentItem, customText)
                val appliedPatches = CorrectionUnderlineMapper
                    .appliedPatchesFromCandidate(currentItem.candidateId, currentItem.raw, selectedPatches, customText)
                recordUnderlinePatches(runId, appliedPatches)
                _state.value = _state.value.copy(acceptedCorrections = nextAccepted)
                return true
            }

            when {
                result.code == 10026 && !conflictRetried -> {
                    conflictRetried = true
                    val refreshed = fetchDetail(runId)
                    refreshed?.let {
                        resultRevision = it.resultRevision
                        taskVersion = it.taskVersion
                    }
                    // Without fetched detail, the reload treats the run as "COMPLETED".
                    val status = refreshed?.status ?: "COMPLETED"
                    loadReviewData(runId, status, refreshed)
                    val sameCandidate = _state.value.pendingCandidates.firstOrNull {
                        it.candidateId == currentItem.candidateId
                    }
                    // If the candidate is gone after the reload, the conflict code is reported as
                    // the failure.
                    if (sameCandidate == null) {
                        fail(result.code)
                        return false
                    }
                    currentItem = sameCandidate
                    // The request now carries a refreshed item, so it gets a new idempotency key
                    // instead of reusing the earlier one.
                    currentKey = UUID.randomUUID().toString()
                    _state.value = _state.value.copy(deciding = true)
                    continue
                }

                // Waits one second and retries with no limit, reusing the same idempotency key and
                // patches so the server can treat repeats as one decision.
                result.code == 10030 -> {
                    delay(1000)
                    continue
                }

                result.code == 10027 -> {
                    enterStale(null, result.code)
                    return false
                }

                else -> {
                    fail(result.code)
                    return false
                }
            }
        }
    }
}
