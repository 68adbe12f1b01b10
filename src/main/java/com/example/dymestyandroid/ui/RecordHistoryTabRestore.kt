/*
 * Restores the record history tab saved under a string key in the back stack entry's saved state
 * before opening AI chat.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry

/** 从 SavedStateHandle 恢复进入 AI 聊天前选中的 tab，并清除该键。 */
internal suspend fun restoreRecordHistoryTabBeforeAiChat(
    entry: NavBackStackEntry,
    selectedItem: MutableState<TabRowClickable>
) {
    // An absent key does nothing; an unknown name makes valueOf throw, runCatching turns that into
    // null, and the current tab stays.
    entry.savedStateHandle.get<String>("recordHistoryTabBeforeAiChat")?.let { name ->
        runCatching { TabRowClickable.valueOf(name) }.getOrNull()?.let {
            selectedItem.value = it
        }
        // The key is removed even for an unmatched name, so a later call finds nothing.
        entry.savedStateHandle.remove<String>("recordHistoryTabBeforeAiChat")
    }
}
