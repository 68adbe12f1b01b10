/*
 * Freezes the transcript text, segments and the wait and prompt flags when it is constructed. On
 * invoke it passes those frozen values to computeTranscriptTabDerived and returns the resulting
 * TranscriptTabDerived.
 */
package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment

class ComputeTranscriptTabDerivedAction(
    private val textSnapshot: String,
    private val segmentsSnapshot: List<Segment>,
    private val waitSnapshot: Boolean,
    private val promptSnapshot: Boolean,
) {
    fun invoke(): TranscriptTabDerived {
        return computeTranscriptTabDerived(
            text = textSnapshot,
            transcribeSegments = segmentsSnapshot,
            isWaitLoadSegments = waitSnapshot,
            showGeneratePrompt = promptSnapshot,
        )
    }
}
