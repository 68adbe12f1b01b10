/*
 * Tears down a hold-to-talk session when its Compose DisposableEffect leaves composition. It
 * cancels any pending end job, resets the overlay state through resetVoiceUi, stops PCM capture,
 * finishes the PCM dump and releases the transcription session, in that order.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump

import timber.log.Timber

internal class VoiceHoldDisposeEffect(
    private val endJobSlot: EndJobSlot,
    private val pcmRecorder: RealtimePcmRecorder,
    private val context: Context,
    private val session: RealtimeTranscribeSession,
    private val holdActiveSlot: HoldActiveSlot,
    private val lastEmittedUi: LastEmittedUi,
    private val autoFinishedSlot: AutoFinishedSlot,
    private val holdMerge: HoldMerge,
    private val awaitingFinalSlot: AwaitingFinalSlot,
    private val onVisualChangeState: State<(VoiceHoldVisual) -> Unit>,
    private val onHoldEnd: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("VoiceHoldToTalk").w("%s", "DisposableEffect dispose → resetVoiceUi (overlay stuck risk if missed)")
        // The job is cancelled before the reset so it does not keep running against state that is
        // being cleared.
        endJobSlot.job?.cancel()
        // Passes this object's shared slots and callbacks, tagged with reason "dispose".
        resetVoiceUi(
            holdActiveSlot = holdActiveSlot,
            lastEmittedUi = lastEmittedUi,
            autoFinishedSlot = autoFinishedSlot,
            holdMerge = holdMerge,
            awaitingFinalSlot = awaitingFinalSlot,
            onVisualChangeState = onVisualChangeState,
            onHoldEnd = onHoldEnd,
            reason = "dispose",
        )
        // The recorder stops before the dump is finished and the session is released, so capture
        // ends before the parts that consume it close.
        pcmRecorder.stop()
        VoiceHoldSttPcmDump.finish(context, "dispose")
        session.release()
    }
}
