package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

// Click handler that adds the item's key to the selection or removes it when already present.
internal fun scopeItemToggle(
    item: ScopePickItem,
    selectedKeys: SnapshotStateList<String>,
    keyOf: (String, Long) -> String,
): () -> Unit = {
    val key = keyOf(item.type, item.id)
    if (key in selectedKeys) selectedKeys.remove(key) else selectedKeys.add(key)
}
