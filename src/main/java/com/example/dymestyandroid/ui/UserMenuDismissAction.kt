/*
 * Hides the user message menu. The assistant selection is cleared only if it was active when this
 * action was constructed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

internal class UserMenuDismissAction(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val userMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        userMenu.value = false
        if (selectionActive) {
            clearAssistantTextSelection()
        }
    }
}
