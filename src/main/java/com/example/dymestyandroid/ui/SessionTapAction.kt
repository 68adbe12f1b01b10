/*
 * Tap handler for one session row: in edit mode it toggles this session's id in the shared
 * selection; otherwise it opens the session through the callback.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.SessionList

private class SessionTapAction(
    private val item: SessionList,
    private val onOpenSession: (SessionList) -> Unit,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The edit flag is read at tap time, so one instance follows later mode changes.
        if (editMode.value) {
            toggleSelected(selectedIds, item.sessionId)
        } else {
            onOpenSession(item)
        }
    }
}
