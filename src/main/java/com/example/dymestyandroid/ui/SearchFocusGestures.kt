/*
 * Suspends for the life of the pointer input and passes each gesture to clearSearchFocusOnTap with
 * the focus manager and the shared focused flag.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 每次手势都交由 [clearSearchFocusOnTap] 处理，用于清除搜索框焦点。
 */
suspend fun PointerInputScope.awaitSearchFocusGestures(
    focusManager: FocusManager,
    searchFieldFocused: MutableState<Boolean>
) {
    // awaitEachGesture restarts the block once all pointers lift, so each new gesture is handled.
    awaitEachGesture {
        clearSearchFocusOnTap(focusManager, searchFieldFocused)
    }
}
