/*
 * Renders one ScopePickItem per lazy-list index as a selectable row with its title and a "type ·
 * id" subtitle.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ScopeItemRow(
    private val items: List<ScopePickItem>,
    private val selectedKeys: SnapshotStateList<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val it = items[index]
        // The row shows as checked while its scope key is in selectedKeys. remember(it) reuses one
        // toggle per item and rebuilds it only when the item changes.
        ScopeSelectRow(
                it.title,
                "${it.type} · ${it.id}",
                selectedKeys.contains(scopeKeyOf(it.type, it.id)),
                remember(it) { ScopeKeyToggle6(it, selectedKeys) }
            )
    }
}
