/*
 * Turns an index into the content type of items[i] by passing that element to contentType.
 */
package com.example.dymestyandroid.ui.components.assistant

internal class ScopeItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
