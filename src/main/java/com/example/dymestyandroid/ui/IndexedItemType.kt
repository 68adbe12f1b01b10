/*
 * Reads the item at the index, so a bad index throws, and always returns null.
 */
package com.example.dymestyandroid.ui

private class IndexedItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
