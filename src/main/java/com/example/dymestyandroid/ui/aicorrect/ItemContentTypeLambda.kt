/*
 * Adapts a per-item content-type function to the index-based lookup a lazy list uses.
 */
package com.example.dymestyandroid.ui.aicorrect

class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
