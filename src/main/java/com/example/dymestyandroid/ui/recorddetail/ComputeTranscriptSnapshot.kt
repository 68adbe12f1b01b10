/*
 * Builds TranscriptTabDerived from snapshot values. The wait flag becomes progressIndeterminate
 * and the prompt flag becomes longtaskWaitPrompt, and the text and segments pass through
 * unchanged.
 */
package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment

private fun computeTranscriptTabDerivedSnapshot(
    textSnapshot: String,
    segmentsSnapshot: List<Segment>,
    waitSnapshot: Boolean,
    promptSnapshot: Boolean
): TranscriptTabDerived = computeTranscriptTabDerived(
    text = textSnapshot,
    transcribeSegments = segmentsSnapshot,
    isWaitLoadSegments = waitSnapshot,
    showGeneratePrompt = promptSnapshot
)
