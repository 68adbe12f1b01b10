/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.example.dymestyandroid.ui.aicorrect

internal class ReviewContentItemKey(
    val key: (item: AiCorrectListItem) -> Any,
    val items: List<AiCorrectListItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
