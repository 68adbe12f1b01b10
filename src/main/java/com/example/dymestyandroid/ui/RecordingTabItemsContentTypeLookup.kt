/*
 * Adapts an item-based content-type function to index-based lookups over the list given at
 * construction.
 */
package com.example.dymestyandroid.ui

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] `contentType` lookup for a fixed list.
 */
internal class RecordingTabItemsContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // A null returned by contentType is passed through unchanged.
        return contentType(items[index])
    }
}
