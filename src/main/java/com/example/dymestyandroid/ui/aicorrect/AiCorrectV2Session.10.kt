package com.example.dymestyandroid.ui.aicorrect

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.RecordingCorrectionRevertReq
import com.example.dymestyandroid.api.RecordingCorrectionStatus
import com.example.dymestyandroid.api.RetrofitClient
import com.example.dymestyandroid.utils.ToastUtils
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class AiCorrectV2Session(
    private val appContext: Context,
    private val recordId: String,
    private val prefs: AiCorrectTaskPrefs,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "AiCorrectV2Session"

        private const val REV_CONFLICT = 10027
        private const val RESOURCE_NOT_FOUND = 404

    }

    /**
     * Serializes decisions so only one revert request runs at a time.
     */
    private val decideMutex = Mutex()

    private val _state = MutableStateFlow(AiCorrectV2UiState())
    val state: StateFlow<AiCorrectV2UiState> = _state

    /**
     * Sent with each revert and updated from successful responses.
     */
    private var resultRevision: Int = 0

    /**
     * Reverts an accepted candidate of the current run. Does nothing while busy,
     * without a run, or when the candidate is not among the accepted items.
     */
    fun revert(candidateId: String, onPublished: suspend () -> Unit) {
        // The snapshot is taken before launching, and the busy flag is set from it inside the
        // lock, so state changes made in between are overwritten.
        val snapshot = _state.value
        if (snapshot.isBusy) return
        val runId = snapshot.runId ?: return
        if (snapshot.acceptedItems.none { it.candidateId == candidateId }) return
        scope.launch {
            decideMutex.withLock {
                _state.value = snapshot.copy(
                    isBusy = true,
                    busyCandidateId = candidateId
                )
                // A new request id is made for every revert attempt.
                val requestId = UUID.randomUUID().toString()
                try {
                    val response = withContext(Dispatchers.IO) {
                        RetrofitClient.api.correctionRevert(
                            runId,
                            RecordingCorrectionRevertReq(
                                candidateId,
                                resultRevision,
                                requestId
                            )
                        )
                    }
                    when (response.code) {
                        200 -> {
                            // Keeps the current revision when the response carries no data.
                            resultRevision = response.data?.resultRevision ?: resultRevision
                            val next =
                                _state.value.acceptedItems.filter { it.candidateId != candidateId }
                            _state.value = _state.value.copy(
                                acceptedItems = next
                            )
                            persistTask(runId, "COMPLETED", next)
                            remapUnderlineAfterRevert(candidateId)
                            // A failing publish callback is swallowed so the busy flag below is
                            // still cleared.
                            runCatching { onPublished() }
                            val detail = fetchDetail(runId)
                            if (detail != null && RecordingCorrectionStatus.isTerminalReviewable(detail.status)) loadReviewData(
                                runId,
                                detail.status,
                                detail
                            )
                            // Reapplies next after the detail reload so the final state matches
                            // what was persisted.
                            _state.value = _state.value.copy(
                                isBusy = false,
                                busyCandidateId = null,
                                acceptedItems = next
                            )
                        }

                        // A missing resource is handled like a completed revert: the candidate is
                        // dropped locally, but an error is still shown.
                        RESOURCE_NOT_FOUND -> {
                            val next =
                                _state.value.acceptedItems.filter { it.candidateId != candidateId }
                            _state.value = _state.value.copy(
                                acceptedItems = next
                            )
                            // Keeps the stored task status when there is one, falling back to
                            // COMPLETED.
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
                            // The final list is rebuilt with acceptedItemsForRun here, not taken
                            // from next.
                            _state.value = _state.value.copy(
                                isBusy = false,
                                busyCandidateId = null,
                                errorMessage = message,
                                acceptedItems = acceptedItemsForRun(runId)
                            )
                            ToastUtils.showShort(appContext, message)
                        }

                        // A revision conflict moves the session to stale instead of reporting a
                        // plain failure.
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

}
