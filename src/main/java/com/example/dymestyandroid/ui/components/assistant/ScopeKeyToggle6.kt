/*
 * Toggles selection for one item: its type and id key is removed from selectedKeys if present,
 * otherwise added, on every invocation.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ScopeKeyToggle6(
    private val item: ScopePickItem,
    private val selectedKeys: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        val k = scopeKeyOf(item.type, item.id)
        if (selectedKeys.contains(k)) selectedKeys.remove(k) else selectedKeys.add(k)
    }
}
