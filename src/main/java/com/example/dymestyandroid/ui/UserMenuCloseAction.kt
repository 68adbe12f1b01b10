/*
 * Closes the user message menu and works as a plain () -> Unit callback. It also clears the
 * assistant text selection, but only if selection was active when this object was created.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

class UserMenuCloseAction(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val userMenu: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        userMenu.value = false
        if (selectionActive) {
            clearAssistantTextSelection()
        }
    }
}
