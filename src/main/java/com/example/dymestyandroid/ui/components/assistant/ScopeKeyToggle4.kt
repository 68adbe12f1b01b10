/*
 * Flips one item's scope key in the shared selected list on each call: it is removed if present
 * and appended otherwise.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ScopeKeyToggle4(
    private val item: ScopePickItem,
    private val selectedKeys: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        val k = scopeKeyOf(item.type, item.id)
        if (selectedKeys.contains(k)) selectedKeys.remove(k) else selectedKeys.add(k)
    }
}
