/*
 * Runs the focus clearing once for every gesture in this pointer scope, so each new touch drops
 * search field focus.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectSearchFocusTaps(
    focusManager: FocusManager,
    searchFieldFocused: MutableState<Boolean>
) {
    awaitEachGesture {
        clearSearchFocusOnTap(focusManager, searchFieldFocused)
    }
}
