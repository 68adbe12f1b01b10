/*
 * Suspends until a press lands, then sets the search-focused flag to false and clears Compose
 * focus.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.clearSearchFocusOnTap(
    focusManager: FocusManager,
    searchFieldFocused: MutableState<Boolean>
) {
    // The Initial pass with requireUnconsumed false sees the press before children do, even if it
    // is already consumed.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    searchFieldFocused.value = false
    focusManager.clearFocus()
}
