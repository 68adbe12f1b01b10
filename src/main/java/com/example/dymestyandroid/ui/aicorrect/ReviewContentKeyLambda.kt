/*
 * Adapts a key function that takes an item to one that takes an index, via items[index].
 */
package com.example.dymestyandroid.ui.aicorrect

private class ReviewContentKeyLambda(
    private val key: (AiCorrectListItem) -> Any,
    private val items: List<AiCorrectListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
