/*
 * Turns a per-item content-type selector into an index-based lookup over a list.
 */
package com.example.dymestyandroid.ui

private fun ItemContentTypeFunction(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { idx ->
    contentType(items[idx])
}

/*
 * Adapts a per-item content type function to index lookup; null types pass through unchanged.
 */
/** (index) -> contentType(items[index]) for content type lookup. */
class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
