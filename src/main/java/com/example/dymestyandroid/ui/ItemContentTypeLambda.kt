/*
 * Adapts a per-item content type function to lookup by index; an index outside items throws.
 */
package com.example.dymestyandroid.ui

/**
 * 按下标取列表项的 contentType。
 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
