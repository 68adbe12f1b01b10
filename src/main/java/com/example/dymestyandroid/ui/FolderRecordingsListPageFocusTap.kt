package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Observes the press in the initial pass without consuming it, so children still receive the tap.
suspend fun AwaitPointerEventScope.awaitSearchFocusTap(
    onSearchFocusChange: (Boolean) -> Unit,
    focusManager: FocusManager
) {
    // requireUnconsumed = false still counts presses that another handler has already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    onSearchFocusChange(false)
    focusManager.clearFocus()
}
