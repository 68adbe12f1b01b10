package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.recording.RecordingStatusHelper
import com.example.dymestyandroid.ui.TabIndex
import com.example.dymestyandroid.ui.normalizeSpaces
import com.example.dymestyandroid.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Refreshes the AI summary only when the record is loaded, its stored upload id equals opId, and
 * the device is online.
 */
internal fun RecordDetailViewModel.refreshSummaryFromServerIfReady(opId: String) {
    viewModelScope.launch {
        val snapshot = _uiState.value
        if (!snapshot.isGetRecord) return@launch
        val localOpId = snapshot.uploadId.trim()
        // A blank or different local id means this refresh belongs to another upload, so it is
        // dropped.
        if (localOpId.isBlank() || localOpId != opId) {
            Timber.tag("RecordDetailAiSummary")
                .w(
                    "%s",
                    "refreshSummary skipped opId mismatch recordId=$recordId expected=$opId actual=$localOpId"
                )
            return@launch
        }
        val appContext = appContext
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            Timber.tag("RecordDetailAiSummary").w("refreshSummary skipped offline recordId=$recordId")
            return@launch
        }
        Timber.tag("RecordDetailAiSummary").d(
            "%s",
            "refreshSummary start recordId=$recordId opId=$localOpId localLen=${snapshot.recordSummary.length}"
        )
        val statusOnce = withContext(Dispatchers.IO) { loadStatusOnce(localOpId) }
        val normalizedRemoteStatus = statusOnce?.status?.let { RecordingStatusHelper.normalizeStatus(it) }
        // A pending status that does not resume, any other status, or a failed status fetch all
        // fall through to the file-detail fetch below.
        when (normalizedRemoteStatus) {
            "pending" -> {
                if (resumeInFlightSummaryIfNeededSuspend(reason = "refresh_summary_pending")) return@launch
            }
            "done" -> {
                val summaryFromStatus = statusOnce?.summary?.trim().orEmpty()
                // A done status with blank text ends here without trying the file-detail fetch.
                if (summaryFromStatus.isBlank()) return@launch
                val unchanged =
                    normalizeSpaces(summaryFromStatus) == _uiState.value.recordSummary.trim()
                if (!unchanged) {
                    applyCompletedSummaryFromServer(
                        reason = "refresh_summary_done",
                        uploadId = localOpId,
                        summary = summaryFromStatus,
                        language = statusOnce?.language,
                        fallbackLanguage = snapshot.language
                    )
                    hydrateMindMapFromStatusIfMissing(statusOnce)
                } else {
                    // Local summary is already current; only switch to the AI summary tab.
                    setState {
                        it.copy(
                            uploadId = localOpId,
                            recordDetailTab = TabIndex.AISummary
                        )
                    }
                    persistTabFields(TabIndex.AISummary)
                    hydrateMindMapFromStatusIfMissing(statusOnce)
                }
                return@launch
            }
        }
        // The summary file is loaded off the main thread, and an empty result leaves local state
        // as it is.
        val serverSummary = withContext(Dispatchers.IO) { loadServerSummary(localOpId) }
        if (serverSummary.isNullOrBlank()) {
            Timber.tag("RecordDetailAiSummary").d(
                "%s",
                "refreshSummary no server content recordId=$recordId status=${statusOnce?.status}"
            )
            // The mind map is still filled from the status when no summary came back.
            hydrateMindMapFromStatusIfMissing(statusOnce)
            return@launch
        }
        applyCompletedSummaryFromServer(
            reason = "refresh_summary_file_detail",
            uploadId = localOpId,
            summary = serverSummary,
            language = statusOnce?.language,
            fallbackLanguage = snapshot.language
        )
        hydrateMindMapFromStatusIfMissing(statusOnce)
    }
}

internal suspend fun RecordDetailViewModel.reloadSummaryMindMapFromLocal(): SummaryMindMap? {
    val mindMap = withContext(Dispatchers.IO) { repository.getSummaryMindMap(recordId) }
    return mindMap
}
