/*
 * Turns a list index into that item's key; indexes outside items throw.
 */
package com.example.dymestyandroid.ui.components.assistant

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
