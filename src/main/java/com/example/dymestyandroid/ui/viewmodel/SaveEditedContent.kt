package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Segment

internal suspend fun RecordDetailViewModel.persistSegmentEdit(
    newSegments: List<Segment>,
    updatedTranscript: String,
): Result<Unit> {
    // A failed segment save does not stop the text update; a failure of either is returned.
    val segmentResult = runCatching {
        repository.saveTranscribeSegments(recordId, newSegments)
    }
    // Exceptions from updateText come back as a failed Result instead of propagating.
    return runCatching {
        repository.updateText(recordId, updatedTranscript)
    }.mapCatching { segmentResult.getOrThrow() }
}
