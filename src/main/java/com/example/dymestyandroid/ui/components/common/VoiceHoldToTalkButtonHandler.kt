/*
 * Connects the hold-to-talk button's pointer input to a per-gesture handler. When Compose starts
 * pointer input, invoke builds one VoiceHoldToTalkGesture from the slots, session, recorder and
 * callbacks held here, and loops it over every gesture. The slot objects are passed by reference,
 * so any state they hold outlives a single gesture and is shared with everything else that holds
 * them. Callbacks and values wrapped in State are passed on as State objects, so a reader of their
 * value sees the current one rather than one fixed when this handler was built.
 */
package com.example.dymestyandroid.ui.components.common

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimePcmRecorder
import com.example.dymestyandroid.network.audio.realtimetranscribe.RealtimeTranscribeSession
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every dependency of the gesture as a constructor field. Unlike the State-wrapped
 * callbacks, onHoldStart and onHoldEnd are plain values, so they stay exactly as they were passed
 * in.
 */
private class VoiceHoldToTalkButtonHandler(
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
    private val onErrorState: State<((String) -> Unit)?>,
    private val onHoldCancelState: State<(() -> Unit)?>,
    private val holdActiveSlot: HoldActiveSlot,
    private val onHoldStart: (() -> Unit)?,
    private val onHoldEnd: (() -> Unit)?,
    private val lastEmittedUi: LastEmittedUi,
    private val onVisualChangeState: State<((VoiceHoldVisual) -> Unit)?>,
    private val cancelHitBottomState: State<Float>,
    private val buttonWindowTopPx: MutableFloatState,
    private val scope: CoroutineScope,
    private val onSubmitTranscriptState: State<((String) -> Unit)?>,
) : PointerInputEventHandler {
    /**
     * Runs as an extension on PointerInputScope, which is the receiver that awaitEachGesture
     * needs.
     */
    override suspend fun PointerInputScope.invoke() {
        // The gesture object is built once per invoke and reused for every gesture.
        // awaitEachGesture runs it once per gesture, and after it returns waits until all pointers
        // are up before starting the next.
        awaitEachGesture(
            block = VoiceHoldToTalkGesture(
            enabledState = enabledState,
            awaitingFinalSlot = awaitingFinalSlot,
            context = context,
            permissionLauncher = permissionLauncher,
            endJobSlot = endJobSlot,
            endJobGenSlot = endJobGenSlot,
            autoFinishedSlot = autoFinishedSlot,
            holdMerge = holdMerge,
            session = session,
            uidStr = uidStr,
            pcmRecorder = pcmRecorder,
            onErrorState = onErrorState,
            onHoldCancelState = onHoldCancelState,
            holdActiveSlot = holdActiveSlot,
            onHoldStart = onHoldStart,
            onHoldEnd = onHoldEnd,
            lastEmittedUi = lastEmittedUi,
            onVisualChangeState = onVisualChangeState,
            cancelHitBottomState = cancelHitBottomState,
            buttonWindowTopPx = buttonWindowTopPx,
            scope = scope,
            onSubmitTranscriptState = onSubmitTranscriptState,
        )
        )
    }
}
