package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionCandidate

internal fun AiCorrectV2Session.toReviewItems(
    candidates: List<RecordingCorrectionCandidate>
): List<AiCorrectV2CandidateItem> {
    // Candidates that toV2ReviewItem maps to null are dropped, so the result may be shorter.
    return candidates.mapNotNull { candidate ->
        candidate.toV2ReviewItem(sourceTranscript)
    }
}
