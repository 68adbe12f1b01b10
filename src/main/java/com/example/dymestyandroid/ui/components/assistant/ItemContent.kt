/*
 * Draws one lazy-list row by casting the indexed entry to ScopePickItem and showing it as a
 * ScopeSelectRow, selected when keyOf(type, id) is in the shared selectedKeys list.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ItemContent(
    private val items: List<Any>,
    private val selectedKeys: SnapshotStateList<Any>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a ScopePickItem, or this cast throws.
        val item = items[index] as ScopePickItem
        // The subtitle joins type and id, so type "a" and id "7" give "a · 7". remember(item)
        // reuses the toggle action until the item changes.
        ScopeSelectRow(
            title = item.title,
            subtitle = item.type + " · " + item.id,
            selected = selectedKeys.contains(keyOf(item.type, item.id)),
            onToggle = remember(item) { ScopeToggleAction(item, selectedKeys) },
        )
    }
}
