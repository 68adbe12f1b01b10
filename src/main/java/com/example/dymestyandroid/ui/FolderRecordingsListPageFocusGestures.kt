/*
 * Installs a pointer-input loop that, for every gesture, clears search focus and reports false
 * through the callback, without consuming the press.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitSearchFocusGestures(
    onSearchFocusChange: (Boolean) -> Unit,
    focusManager: FocusManager
) {
    awaitEachGesture {
        awaitSearchFocusTap(onSearchFocusChange, focusManager)
    }
}
