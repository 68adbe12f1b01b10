/*
 * Turns an index into the content type of the item at that position, and a null type is passed
 * through unchanged.
 */
package com.example.dymestyandroid.ui.aicorrect

private class ReviewContentTypeLambda(
    private val contentType: (AiCorrectListItem) -> Any?,
    private val items: List<AiCorrectListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
