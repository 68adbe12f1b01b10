/*
 * Reports each tap in a pointer input area through the given callback, which clears text
 * selection.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapClearSelection(
    onClearTextSelection: () -> Unit
) {
    // Suspends until the pointer input coroutine is cancelled, handling every tap along the way.
    detectTapGestures(onTap = {
        onClearTextSelection()
    })
}
