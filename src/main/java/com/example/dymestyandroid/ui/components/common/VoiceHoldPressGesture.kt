/*
 * Runs a press-and-hold voice capture gesture inside a Compose pointer input scope. A long press
 * starts the microphone recorder and a realtime transcription utterance, dragging switches a
 * cancel zone on and off, and lifting the finger either cancels, discards a too-short hold, or
 * hands off to waiting for the final transcript. State is shared through mutable slot objects
 * (awaiting-final flag, end job, its generation counter, auto-finished flag, active flag, merged
 * hold text) that other code also reads and writes. Callbacks are read through State holders so
 * the latest lambdas are used when the gesture reaches them.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import com.example.dymestyandroid.R
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Because invoke is an operator, an instance is called like a suspend function with an
 * AwaitPointerEventScope and handles exactly one gesture, from first down to release or
 * cancellation.
 */
class VoiceHoldPressGesture(
    private val enabledState: State<Boolean>,
    private val awaitingFinalSlot: AwaitingFinalSlot,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val endJobSlot: EndJobSlot,
    private val endJobGenSlot: EndJobGenSlot,
    private val autoFinishedSlot: AutoFinishedSlot,
    private val holdMerge: HoldMerge,
    private val session: RealtimeTranscribeSession,
    private val uidStr: String,
    private val pcmRecorder: RealtimePcmRecorder,
    private val onErrorState: State<(String) -> Unit>,
    private val onHoldCancelState: State<() -> Unit>,
    private val holdActiveSlot: HoldActiveSlot,
    private val onHoldStart: () -> Unit,
    private val onHoldEnd: () -> Unit,
    private val lastEmittedUi: LastEmittedUi,
    private val onVisualChangeState: State<(VoiceHoldVisual) -> Unit>,
    private val cancelHitBottomState: State<Float>,
    private val buttonWindowTopPx: androidx.compose.runtime.MutableFloatState,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val onSubmitTranscriptState: State<(String) -> Unit>,
) {
    suspend operator fun invoke(scope: androidx.compose.ui.input.pointer.AwaitPointerEventScope) {
        // With requireUnconsumed set to false, a down is accepted even if another handler already
        // consumed it.
        val down = scope.awaitFirstDown(requireUnconsumed = false)
        // Returns null when the pointer lifts or is cancelled before the long-press timeout, so a
        // short tap never starts recording.
        val longPressed = scope.awaitLongPressOrCancellation(down.id)
        if (longPressed == null) return
        // Checked only after the long press, so disabling during the press wait still blocks the
        // hold; every return up to the permission request leaves all shared slots untouched.
        if (!enabledState.value) return
        if (awaitingFinalSlot.awaiting) {
            Timber.tag("VoiceHoldToTalk").d("gesture longPress ignored: awaiting final")
            return
        }
        // Without microphone permission the hold is abandoned after launching the request; nothing
        // resumes on grant, so the user must long-press again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.RECORD_AUDIO,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            com.example.dymestyandroid.analytics.ModuleAnalytics.logPermission(
                context,
                action = "request_mic",
                source = "MicSessionCoordinator",
            )
            permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            return
        }
        // Any pending end job is cancelled and the generation counter advanced, e.g. from 3 to 4,
        // so this hold runs under a generation number distinct from the one in use when earlier
        // end jobs were started.
        endJobSlot.job?.cancel()
        endJobGenSlot.gen += 1
        // Per-hold state is cleared before the hold begins so a previous hold's cancel zone,
        // partial text or sampler data does not leak into this hold's visuals.
        autoFinishedSlot.done = false
        awaitingFinalSlot.awaiting = false
        holdMerge.cancelZone = false
        holdMerge.partialText = ""
        holdMerge.sampler.reset()
        Timber.tag("VoiceHoldToTalk").d("gesture longPress start endJobGen=${endJobGenSlot.gen}")
        beginHold(holdActiveSlot, enabledState, onHoldStart)
        session.ensureConnected(uidStr)
        // The hold has already begun here, so a failed recorder start must call endHold to balance
        // beginHold before reporting the error.
        if (!pcmRecorder.start()) {
            Timber.tag("VoiceHoldToTalk").w("pcmRecorder.start failed → endHold")
            endHold(holdActiveSlot, onHoldEnd, "pcm_start_fail")
            onErrorState.value.invoke(context.getString(R.string.stt_failed_retry))
            return
        }
        // The recorder is already running when begin returns null, so it is stopped and the dump
        // finished before the hold is ended.
        val utt = session.begin()
        if (utt == null) {
            Timber.tag("VoiceHoldToTalk").w("session.begin null → stop mic + endHold")
            pcmRecorder.stop()
            com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump.finish(
                context,
                reason = "begin_null",
            )
            endHold(holdActiveSlot, onHoldEnd, "begin_null")
            onErrorState.value.invoke(context.getString(R.string.stt_failed_retry))
            return
        }
        com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump.begin(utt)
        com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeWireLog.d(
            "hold_begin utt=$utt wireTag=RealtimeTranscribeWire",
        )
        // elapsedRealtime is monotonic, so the hold duration is unaffected by wall-clock changes.
        val holdStartMs = SystemClock.elapsedRealtime()
        emitVisibleSnap(
            holdActiveSlot,
            lastEmittedUi,
            awaitingFinalSlot,
            holdMerge,
            onVisualChangeState,
            reason = "hold_start",
        )
        composerHoldHaptic(context)
        try {
            // Every move is consumed so other gesture handlers do not react while the hold is
            // active. drag returns true once the pointer is lifted and false if the stream is
            // cancelled or consumed elsewhere.
            val lifted = scope.drag(down.id) { change ->
                change.consume()
                // After an auto-finish, or once the hold is no longer active, moves are still
                // consumed but no longer update the zone or visuals.
                if (autoFinishedSlot.done || !holdActiveSlot.active) return@drag
                // Pointer is in the cancel zone once its window Y reaches the cancel target's bottom edge
                val localY = buttonWindowTopPx.floatValue + change.position.y
                val cancelBottom = cancelHitBottomState.value
                val nowCancel =
                    cancelBottom.isFinite() && localY <= cancelBottom
                // Haptic feedback fires only on a zone transition, not on every move.
                if (nowCancel != holdMerge.cancelZone) {
                    holdMerge.cancelZone = nowCancel
                    composerHoldHaptic(context)
                }
                emitVisibleSnap(
                    holdActiveSlot,
                    lastEmittedUi,
                    awaitingFinalSlot,
                    holdMerge,
                    onVisualChangeState,
                    reason = "drag",
                )
            }
            // If auto-finish happened during the drag, that path already ended the hold, so
            // lifting does nothing more.
            if (autoFinishedSlot.done) {
                Timber.tag("VoiceHoldToTalk").d("gesture up ignored: autoFinished")
                return
            }
            // The zone is captured before stopping the recorder so the decision reflects where the
            // finger was lifted. An interrupted hold is treated as a cancel.
            val cancel = holdMerge.cancelZone || !lifted
            // The recorder is stopped on every remaining path: cancel, too short, or await final.
            pcmRecorder.stop()
            if (cancel) {
                Timber.tag("VoiceHoldToTalk").d("gesture up → cancel")
                com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump.finish(
                    context,
                    reason = "gesture_cancel",
                )
                session.cancel()
                onHoldCancelState.value.invoke()
                resetVoiceUi(
                    holdActiveSlot,
                    lastEmittedUi,
                    autoFinishedSlot,
                    holdMerge,
                    awaitingFinalSlot,
                    onVisualChangeState,
                    onHoldEnd,
                    "gesture_cancel",
                )
                return
            }
            // The coerce guards against a negative difference; e.g. a 180 ms hold is discarded
            // while 250 ms proceeds to the final transcript.
            val durationMs = (SystemClock.elapsedRealtime() - holdStartMs).coerceAtLeast(0)
            // Holds shorter than 250 ms are discarded instead of transcribed
            if (durationMs < 250L) {
                Timber.tag("VoiceHoldToTalk").d(
                    "discard STT: durationMs=$durationMs",
                )
                com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump.finish(
                    context,
                    reason = "too_short",
                )
                session.cancel()
                onHoldCancelState.value.invoke()
                resetVoiceUi(
                    holdActiveSlot,
                    lastEmittedUi,
                    autoFinishedSlot,
                    holdMerge,
                    awaitingFinalSlot,
                    onVisualChangeState,
                    onHoldEnd,
                    "too_short",
                )
                return
            }
            Timber.tag("VoiceHoldToTalk").d(
                "gesture up → await_final durationMs=$durationMs",
            )
            // From here, finishing the utterance, scheduling the end job and submitting the
            // transcript are left to finishHoldAwaitFinal, which receives the end job slots, the
            // coroutine scope and the submit callback.
            finishHoldAwaitFinal(
                context,
                holdMerge,
                endJobSlot,
                endJobGenSlot,
                coroutineScope,
                holdActiveSlot,
                lastEmittedUi,
                awaitingFinalSlot,
                onVisualChangeState,
                session,
                autoFinishedSlot,
                onHoldEnd,
                onSubmitTranscriptState,
                reason = "gesture_up",
                wireReason = "gesture_up",
            )
        } catch (ce: CancellationException) {
            // Coroutine cancellation arrives as this exception type, e.g. when the pointer input
            // block restarts; after an auto-finish there is nothing left to undo.
            if (autoFinishedSlot.done) {
                Timber.tag("VoiceHoldToTalk").d("gesture cancel ignored: autoFinished")
                return
            }
            Timber.tag("VoiceHoldToTalk").w("gesture CancellationException → reset")
            // Unlike the lift-in-cancel-zone and too-short paths, this path does not invoke the
            // hold-cancel callback and only resets recorder, session and UI.
            pcmRecorder.stop()
            com.example.dymestyandroid.network.audio.realtimetranscribe.VoiceHoldSttPcmDump.finish(
                context,
                reason = "gesture_cancelled",
            )
            session.cancel()
            resetVoiceUi(
                holdActiveSlot,
                lastEmittedUi,
                autoFinishedSlot,
                holdMerge,
                awaitingFinalSlot,
                onVisualChangeState,
                onHoldEnd,
                "gesture_cancelled",
            )
        }
    }
}
