/*
 * Waits for the first press of a gesture, then sets the search-focused flag to false and clears
 * focus.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.clearSearchFocusOnResultTap(
    focusManager: FocusManager,
    searchFieldFocused: MutableState<Boolean>
) {
    // The press is read in the Initial pass and not consumed, so children below still receive the
    // same tap.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    searchFieldFocused.value = false
    focusManager.clearFocus()
}
