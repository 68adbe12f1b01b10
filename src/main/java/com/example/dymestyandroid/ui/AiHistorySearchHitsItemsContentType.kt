/*
 * Turns an item content-type function into an index one by applying it to items[index]. index must
 * be in range.
 */
package com.example.dymestyandroid.ui

/** AI 扁平列表：轻量 `(Int)->Any?`。 */
internal class AiHistorySearchHitsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
