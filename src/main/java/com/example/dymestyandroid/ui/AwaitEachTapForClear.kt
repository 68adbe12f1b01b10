/*
 * Runs detectTapForClear once for every gesture, starting again after each one ends. The touch
 * slop and long-press timeout come from the given view configuration.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture

suspend fun androidx.compose.ui.input.pointer.PointerInputScope.awaitEachTapForClear(
    viewConfiguration: androidx.compose.ui.platform.ViewConfiguration,
    clearAssistantTextSelection: () -> Unit,
) {
    awaitEachGesture {
        detectTapForClear(
            touchSlop = viewConfiguration.touchSlop,
            longPressTimeout = viewConfiguration.longPressTimeoutMillis,
            clearAssistantTextSelection = clearAssistantTextSelection
        )
    }
}
