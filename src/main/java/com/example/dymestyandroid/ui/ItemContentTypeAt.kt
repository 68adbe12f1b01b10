/*
 * Turns a per-item content-type function into one called with a list index.
 */
package com.example.dymestyandroid.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
