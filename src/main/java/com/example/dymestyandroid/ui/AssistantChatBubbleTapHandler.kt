/*
 * Clears the bubble's text selection on any tap inside it; detectTapGestures keeps listening until
 * the pointer-input block is cancelled, so one handler serves every tap.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AssistantChatBubbleTapHandler(
    private val onClearTextSelection: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                onClearTextSelection()
            }
        )
    }
}
