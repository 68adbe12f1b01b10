/*
 * Handles reaching the max-hold limit. The done flag in AutoFinishedSlot makes repeated calls
 * no-ops until something clears it. PCM recording stops first. Then the cancel-zone flag picks a
 * path: inside the zone, the PCM dump is finished, the session cancelled, the cancel callback
 * invoked and the UI reset. Otherwise the work passes to finishHoldAwaitFinal with "max_hold" as
 * reason.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context
import androidx.compose.runtime.State
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

// MAX_HOLD 自动结束：取消区内本地取消并重置界面；否则等待最终转写结果
internal fun maxHoldAutoFinish(
    holdActiveSlot: HoldActiveSlot,
    autoFinishedSlot: AutoFinishedSlot,
    holdMerge: HoldMerge,
    pcmRecorder: RealtimePcmRecorder,
    context: Context,
    session: RealtimeTranscribeSession,
    onHoldCancelState: State<() -> Unit>,
    lastEmittedUi: LastEmittedUi,
    awaitingFinalSlot: AwaitingFinalSlot,
    onVisualChangeState: State<(VoiceHoldVisual) -> Unit>,
    onHoldEnd: () -> Unit,
    endJobSlot: EndJobSlot,
    endJobGenSlot: EndJobGenSlot,
    scope: CoroutineScope,
    onSubmitTranscriptState: State<(String) -> Unit>
) {
    // Skip when no hold is active or this hold was already auto-finished, so a late or repeated
    // trigger cannot stop or cancel twice.
    if (!holdActiveSlot.active || autoFinishedSlot.done) {
        Timber.tag("VoiceHoldToTalk").d(
            "%s",
            "maxHold ignore active=${holdActiveSlot.active} autoFinished=${autoFinishedSlot.done}"
        )
        return
    }
    // Set before any side effect, so a call made during the steps below is ignored.
    autoFinishedSlot.done = true
    Timber.tag("VoiceHoldToTalk").d("%s", "maxHold reached cancelZone=${holdMerge.cancelZone}")
    pcmRecorder.stop()
    if (holdMerge.cancelZone) {
        VoiceHoldSttPcmDump.finish(context, reason = "max_hold_cancel")
        session.cancel()
        // State is read at call time, so the caller's latest lambda runs.
        onHoldCancelState.value()
        resetVoiceUi(
            holdActiveSlot,
            lastEmittedUi,
            autoFinishedSlot,
            holdMerge,
            awaitingFinalSlot,
            onVisualChangeState,
            onHoldEnd,
            "max_hold_cancel"
        )
        return
    }
    // Outside the cancel zone, end normally and wait for the final transcript.
    finishHoldAwaitFinal(
        context,
        holdMerge,
        endJobSlot,
        endJobGenSlot,
        scope,
        holdActiveSlot,
        lastEmittedUi,
        awaitingFinalSlot,
        onVisualChangeState,
        session,
        autoFinishedSlot,
        onHoldEnd,
        onSubmitTranscriptState,
        "max_hold",
        "max_hold"
    )
}
