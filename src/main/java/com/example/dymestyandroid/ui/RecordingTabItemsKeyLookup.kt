/*
 * Adapts an item-based key function to the index-based form that lazy lists call.
 */
package com.example.dymestyandroid.ui

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] `key` lookup for a fixed list.
 */
internal class RecordingTabItemsKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the items list throws.
        return key(items[index])
    }
}
