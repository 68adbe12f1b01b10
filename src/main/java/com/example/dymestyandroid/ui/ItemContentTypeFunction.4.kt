/*
 * Adapts a per-item content type function to index lookup; null types pass through unchanged.
 */
package com.example.dymestyandroid.ui

/** (index) -> contentType(items[index]) for content type lookup. */
class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
