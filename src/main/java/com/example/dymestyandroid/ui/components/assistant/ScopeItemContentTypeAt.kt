/*
 * Turns an index into the content type of items[index] by passing that element to contentType.
 */
package com.example.dymestyandroid.ui.components.assistant

internal class ScopeItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
