/*
 * Wraps a selection-clearing lambda as a named no-argument function type.
 */
package com.example.dymestyandroid.ui

internal class ClearAssistantSelectionCallback(
    private val clearAssistantTextSelection: () -> Unit,
) : () -> Unit {
    override fun invoke() = clearAssistantTextSelection()
}
