/*
 * Action that, unless edit mode is already on, calls enterEditMode with the shared edit flag, the
 * selection set and this session's id; calls made while editing do nothing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.SessionList

private class SessionEnterEditAction(
    private val item: SessionList,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!editMode.value) {
            enterEditMode(editMode, selectedIds, item.sessionId)
        }
    }
}
