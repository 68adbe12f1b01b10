/*
 * Writes an AI-corrected transcript and its segments to the view model's repository for the
 * current record, catching and discarding each write's failure.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Segment

internal class RecordDetailAiCorrectSaver(
    private val segments: List<Segment>,
    private val viewModel: RecordDetailViewModel,
    private val transcript: String,
) {
    internal suspend fun save() {
        runCatching {
            viewModel.repository.updateText(viewModel.recordId, transcript)
        }
        // An empty segment list skips the second write; the text update above has already run.
        if (segments.isEmpty()) return
        runCatching {
            viewModel.repository.saveTranscribeSegments(viewModel.recordId, segments)
        }
    }
}
