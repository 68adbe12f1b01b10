/*
 * Turns a per-item key function into one looked up by list index.
 */
package com.example.dymestyandroid.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
