/*
 * Maps a list index to its item's content type via contentType, which may return null.
 */
package com.example.dymestyandroid.ui.components.assistant

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
