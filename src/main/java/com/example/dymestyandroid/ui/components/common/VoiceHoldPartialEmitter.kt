/*
 * Holds the shared hold-state slots and the visual callback, so that each partial recognition
 * result can push a fresh overlay snapshot with one call.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** STT の部分認識結果（"partial"）を受けて表示スナップショットを送出する。 */
internal class VoiceHoldPartialEmitter(
    private val holdActiveSlot: HoldActiveSlot,
    private val lastEmittedUi: LastEmittedUi,
    private val awaitingFinalSlot: AwaitingFinalSlot,
    private val holdMerge: HoldMerge,
    private val onVisualChangeState: State<(VoiceHoldVisual) -> Unit>,
) {
    /**
     * Forwards the stored slots to emitVisibleSnap under log tag "partial".
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        emitVisibleSnap(
            holdActiveSlot = holdActiveSlot,
            lastEmittedUi = lastEmittedUi,
            awaitingFinalSlot = awaitingFinalSlot,
            holdMerge = holdMerge,
            onVisualChangeState = onVisualChangeState,
            logTag = "partial",
        )
    }
}
