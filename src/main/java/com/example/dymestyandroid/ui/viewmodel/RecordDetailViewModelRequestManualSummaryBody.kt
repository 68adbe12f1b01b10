/*
 * Runs the manual summary request for one upload, shows and saves a non-blank result, marks the
 * run's end, and always resets the processing stage.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.normalizeSpaces
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * manual_summary 请求体与进度清理。
 */
internal suspend fun RecordDetailViewModel.requestManualSummaryBody(uploadId: String) {
    try {
        // A null or blank result skips every update below, so only the finally block runs and no
        // end marker is written.
        val s = kickSummaryOnceIfNeeded(uploadId, "manual_summary")
        if (!s.isNullOrBlank()) {
                val cleaned = normalizeSpaces(s)
                setState { it.copy(recordSummary = cleaned) }
                // runCatching swallows save failures, so the summary stays on screen even if
                // storing it fails.
                runCatching { repository.saveSummary(recordId, cleaned) }
                runCatching { repository.saveLanguage(recordId, _uiState.value.language) }
                setState { it.copy(loadState = ProcessingStage.Idle) }
                markSummaryEnd("manual_summary", "done")
        }
        } catch (ce: CancellationException) {
            // Cancellation must be rethrown, not logged as a failure.
            throw ce
        } catch (e: Exception) {
            Timber.tag("RecordDetailAiSummary").e(e, "%s", "manual_summary failed")
            // The end marker names the exception class, for example exception:IOException.
            markSummaryEnd("manual_summary", "exception:${e.javaClass.simpleName}")
        } finally {
            // Always clear the processing state, also on cancellation.
            setState { clearAutoSummaryLoadState(it) }
        }
}
