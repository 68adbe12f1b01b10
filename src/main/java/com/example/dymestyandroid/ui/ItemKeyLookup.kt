/*
 * An index outside items throws at items[index], before key is ever called.
 */
package com.example.dymestyandroid.ui

/**
 * Maps a lazy list index to the key of the item at that index.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
