package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Item content for a scope list: shows one [ScopePickItem] as a selectable row
 * whose checked state reflects membership of its key in [selectedKeys].
 */
class ScopeItemContentA(
    private val items: List<ScopePickItem>,
    private val selectedKeys: SnapshotStateList<Any>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index outside it throws IndexOutOfBoundsException before
        // any row is drawn.
        val item = items[index]
        // remember(item) keeps one toggle action while item stays equal, so recomposition doesn't
        // hand the row a fresh callback.
        ScopeSelectRow(
            title = item.title,
            subtitle = "${item.type} \u00b7 ${item.id}",
            checked = selectedKeys.contains(keyOf(item.type, item.id)),
            onToggle = remember(item) { ScopeSelectActionA(item, selectedKeys) },
        )
    }
}
