/*
 * Tears down hold-to-talk voice input when its DisposableEffect leaves composition or its keys
 * change. dispose logs a warning and asks any pending end job to stop. It then resets the shared
 * voice UI state through resetVoiceUi. Finally it stops PCM capture, finishes the STT PCM dump and
 * releases the transcription session.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump
import timber.log.Timber

private class VoiceHoldToTalkDisposeResult(
    private val endJobSlot: EndJobSlot,
    private val pcmRecorder: RealtimePcmRecorder,
    private val context: Context,
    private val session: RealtimeTranscribeSession,
    private val holdActiveSlot: HoldActiveSlot,
    private val lastEmittedUi: LastEmittedUi,
    private val autoFinishedSlot: AutoFinishedSlot,
    private val holdMerge: HoldMerge,
    private val awaitingFinalSlot: AwaitingFinalSlot,
    private val onVisualChangeState: State<((VoiceHoldVisual) -> Unit)?>,
    private val onHoldEnd: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("VoiceHoldToTalk").w("%s", "DisposableEffect dispose → resetVoiceUi (overlay stuck risk if missed)")
        // The job is cancelled before the reset, so it is told to stop before the UI state is
        // cleared.
        endJobSlot.job?.cancel()
        resetVoiceUi(
            holdActiveSlot = holdActiveSlot,
            lastEmittedUi = lastEmittedUi,
            autoFinishedSlot = autoFinishedSlot,
            holdMerge = holdMerge,
            awaitingFinalSlot = awaitingFinalSlot,
            onVisualChangeState = onVisualChangeState,
            onHoldEnd = onHoldEnd,
            logTag = "dispose",
        )
        // Capture is stopped before the session is released. The dump is finished in between, with
        // "dispose" as its reason, matching the reset's log tag.
        pcmRecorder.stop()
        VoiceHoldSttPcmDump.finish(context, "dispose")
        session.release()
    }
}
