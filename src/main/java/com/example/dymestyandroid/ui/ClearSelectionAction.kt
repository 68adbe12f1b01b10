/*
 * Wraps the selection-clearing callback as a reusable no-argument function.
 */
package com.example.dymestyandroid.ui

internal class ClearSelectionAction(
    private val clearAssistantTextSelection: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        clearAssistantTextSelection()
    }
}
