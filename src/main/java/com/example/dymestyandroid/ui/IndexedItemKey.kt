/*
 * Turns a two-argument key function into an index-only lookup by passing in the item at that
 * index.
 */
package com.example.dymestyandroid.ui

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
