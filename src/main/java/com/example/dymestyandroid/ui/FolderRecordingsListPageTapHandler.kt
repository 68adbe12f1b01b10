/*
 * Clears search focus whenever a pointer goes down anywhere in the list area. It does not consume
 * the event, so scrolling and row taps still work.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 列表区按下：取消搜索焦点并清除焦点。 */
internal class FolderRecordingsListPageTapHandler(
    private val onSearchFocusChange: (Boolean) -> Unit,
    private val focusManager: FocusManager,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed = false make this fire before child elements
            // handle the press, even when they consume it.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            onSearchFocusChange(false)
            focusManager.clearFocus(force = false)
        }
    }
}
