/*
 * Click handler that adds the item's scope key to the shared selection, or removes it if it is
 * already there, so each tap flips it.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ScopeKeyToggle2(
    private val item: ScopePickItem,
    private val selectedKeys: SnapshotStateList<String>,
) : () -> Unit {
    override fun invoke() {
        val k = scopeKeyOf(item.type, item.id)
        if (selectedKeys.contains(k)) selectedKeys.remove(k) else selectedKeys.add(k)
    }
}
