/*
 * Feeds one PCM amplitude into the hold's waveform sampler, then asks emitVisibleSnap to publish
 * an updated snapshot.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.State

// PCM 由内置 RealtimePcmRecorder 回调，持续写入 VoiceHoldWaveSampler
internal fun onPcmSample(
    holdMerge: HoldMerge,
    amp: Float,
    holdActiveSlot: HoldActiveSlot,
    lastEmittedUi: LastEmittedUi,
    awaitingFinalSlot: AwaitingFinalSlot,
    onVisualChangeState: State<(VoiceHoldVisual) -> Unit>
) {
    // Added before emitting so the snapshot already contains this sample.
    holdMerge.sampler.addSample(amp)
    emitVisibleSnap(
        holdActiveSlot,
        lastEmittedUi,
        awaitingFinalSlot,
        holdMerge,
        onVisualChangeState,
        logTag = "pcm"
    )
}
