package com.example.dymestyandroid.ui.aicorrect

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class AiCorrectV2Session(private val scope: CoroutineScope) {

    private val decideMutex = Mutex()
    private val _state = MutableStateFlow(AiCorrectV2UiState())
    val state: StateFlow<AiCorrectV2UiState> = _state.asStateFlow()

    companion object

    /**
     * Applies the chosen suggestion of every pending candidate. Candidates that keep
     * their default suggestion and need no user verification are accepted in one batch;
     * the others are decided one by one under the decide mutex. Afterwards the review
     * data is reloaded.
     */
    fun applyAll(selections: Map<String, String>, onSuccessRefresh: suspend () -> Unit) {
        val current = _state.value
        if (current.phase != AiCorrectV2Phase.Review || current.isBusy) return
        val runId = current.runId ?: return
        val pendingCandidates = current.pendingCandidates
        if (pendingCandidates.isEmpty()) return

        val pendingSnapshot = pendingCandidates.associateBy { it.candidateId }
        val acceptAllIds = mutableListOf<String>()
        val customWorks = mutableListOf<Pair<AiCorrectV2CandidateItem, String>>()
        for (item in pendingCandidates) {
            // A missing or blank selection falls back to the candidate's default suggestion.
            val selected = selections[item.candidateId]?.takeIf { it.isNotBlank() } ?: item.defaultSuggestion
            // Only unverified items keeping their default go into the batch; everything else is
            // decided one at a time.
            if (!item.userVerificationRequired && selected == item.defaultSuggestion) {
                acceptAllIds.add(item.candidateId)
                continue
            }
            customWorks.add(item to selected)
        }

        scope.launch {
            decideMutex.withLock {
                try {
                    _state.value = current.copy(isBusy = true, error = null, toast = null)
                    val accepted = _state.value.acceptedItems.toMutableList()
                    var appliedCount = 0
                    if (acceptAllIds.isNotEmpty()) {
                        val acceptedCount = acceptAllLocked(runId, acceptAllIds, accepted, selections, pendingSnapshot)
                        // A negative count means the batch accept did not succeed, so the run
                        // stops here and nothing is persisted or reloaded.
                        if (acceptedCount < 0) return@withLock
                        appliedCount += acceptedCount
                    }
                    for ((item, selected) in customWorks) {
                        // Items the batch already accepted are not decided again.
                        if (accepted.any { it.candidateId == item.candidateId }) continue
                        // Prefer the latest version of the candidate from the current state
                        val latest = _state.value.pendingCandidates.firstOrNull { it.candidateId == item.candidateId } ?: item
                        // A false result stops the remaining custom decisions and skips persisting
                        // and reloading.
                        if (!decideCustomLocked(runId, latest, selected, accepted)) return@withLock
                        appliedCount++
                    }
                    persistTask(runId, "COMPLETED", accepted)
                    // A failing refresh callback is ignored so the completed run still reloads.
                    runCatching { onSuccessRefresh() }
                    _state.value = _state.value.copy(acceptedItems = accepted)
                    // The reload always gets at least 1, even when nothing was applied.
                    loadReviewData(runId, "COMPLETED", refresh = true, count = appliedCount.coerceAtLeast(1))
                    val value = _state.value
                    _state.value = value.copy(
                        acceptedItems = accepted,
                        isBusy = false,
                        error = null,
                        appliedCount = if (value.phase == AiCorrectV2Phase.Success) {
                            appliedCount.coerceAtLeast(value.appliedCount)
                        } else {
                            value.appliedCount
                        },
                        toast = null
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
}
