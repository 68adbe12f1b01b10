/*
 * Reapplies the record history tab saved under the before-AI-chat key and then removes it, so it
 * restores only once.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

fun restoreHistoryTab(entry: NavBackStackEntry, selectedItem: MutableState<TabRowClickable>) {
    entry.savedStateHandle.get<String>("recordHistoryTabBeforeAiChat")?.let { name ->
        runCatching { TabRowClickable.valueOf(name) }
            .getOrNull()?.let { tab -> selectedItem.value = tab }
        // The key is removed even when the name was invalid.
        entry.savedStateHandle.remove<String>("recordHistoryTabBeforeAiChat")
    }
}
