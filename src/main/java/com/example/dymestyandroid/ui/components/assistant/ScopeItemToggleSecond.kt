/*
 * Returns a click handler that removes the item's key from the shared selection if it is present
 * and adds it otherwise.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun scopeItemToggleSecond(
    item: ScopePickItem,
    selectedKeys: SnapshotStateList<String>,
    keyOf: (String, Long) -> String,
): () -> Unit = {
    val key = keyOf(item.type, item.id)
    if (key in selectedKeys) selectedKeys.remove(key) else selectedKeys.add(key)
}
