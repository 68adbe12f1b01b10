/*
 * Handles a tap on a session row: in edit mode it toggles the row's sessionId in the selection
 * set, and otherwise it opens the session through onOpenSession.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.SessionList

internal class SessionRowClickAction(
    private val item: SessionList,
    private val onOpenSession: (SessionList) -> Unit,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (editMode.value) {
            toggleSelected(selectedIds, item.sessionId)
        } else {
            onOpenSession(item)
        }
    }
}
