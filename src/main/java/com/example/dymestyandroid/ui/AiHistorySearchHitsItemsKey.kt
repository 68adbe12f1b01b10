/*
 * Turns an item key function into an index one by applying it to items[index].
 */
package com.example.dymestyandroid.ui

/** AI 扁平列表：轻量 `(Int)->Any?`。 */
internal class AiHistorySearchHitsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
