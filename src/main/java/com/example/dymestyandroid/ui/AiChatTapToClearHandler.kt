/*
 * Clears the assistant text selection when the user makes a short, nearly stationary tap anywhere
 * in the modified area. It watches events in the Initial pass, before child handlers, and never
 * consumes them, so taps still reach the content underneath.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration

/**
 * 点击空白处清空助手文本选区的指针事件处理器。
 */
internal class AiChatTapToClearHandler(
    private val viewConfiguration: ViewConfiguration,
    private val clearAssistantTextSelection: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
        awaitEachGesture {
            // requireUnconsumed = false lets a down that a child has already consumed still start
            // a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val downPosition = down.position
            val downTime = down.uptimeMillis
            // A cancelled gesture yields null and ends this gesture without clearing.
            val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return@awaitEachGesture
            val movedDistance = (up.position - downPosition).getDistance()
            val elapsedMillis = up.uptimeMillis - downTime
            // With an 8 px slop and a 500 ms timeout, a 3 px tap lasting 120 ms clears the
            // selection, while a drag or a long press keeps it.
            val isClickLikeGesture =
                movedDistance < touchSlop &&
                    elapsedMillis < longPressTimeoutMillis
            if (isClickLikeGesture) {
                clearAssistantTextSelection()
            }
        }
    }
}
