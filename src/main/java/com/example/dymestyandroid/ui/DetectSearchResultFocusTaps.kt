/*
 * Repeats the result-tap focus clearing once per gesture for as long as the pointer input
 * coroutine stays active.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectSearchResultFocusTaps(
    focusManager: FocusManager,
    searchFieldFocused: MutableState<Boolean>
) {
    awaitEachGesture {
        clearSearchFocusOnResultTap(focusManager, searchFieldFocused)
    }
}
