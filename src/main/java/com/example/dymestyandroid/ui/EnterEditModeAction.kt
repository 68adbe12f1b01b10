/*
 * Callable that enters edit mode for one key through the shared edit flag and selection set,
 * skipping blank keys and repeat calls.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

internal class EnterEditModeAction(
    private val key: String,
    private val editMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!editMode.value && key.isNotBlank()) {
            enterEditMode(editMode, selectedKeys, key)
        }
    }
}
