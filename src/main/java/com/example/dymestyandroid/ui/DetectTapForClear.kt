/*
 * Watches one gesture in the Initial pass, so it sees events before child handlers do. It also
 * reacts to downs that are already consumed, and it consumes nothing itself.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass

// Clears the assistant text selection on a short tap that stayed within the touch slop.
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.detectTapForClear(
    touchSlop: Float,
    longPressTimeout: Long,
    clearAssistantTextSelection: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val downPos = down.position
    val downTime = down.uptimeMillis
    // A cancelled gesture gives null and returns here, so the selection is not cleared.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    val movedTooMuch = (up.position - downPos).getDistance() >= touchSlop
    // With a 500 ms timeout, a release 499 ms after the down still counts as a tap; a release at
    // 500 ms or later does not.
    val isLongPress = (up.uptimeMillis - downTime) >= longPressTimeout
    if (!movedTooMuch && !isLongPress) {
        clearAssistantTextSelection()
    }
}
