/*
 * Turns a list index into the content type of the item at that position.
 */
package com.example.dymestyandroid.ui.components.assistant

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
