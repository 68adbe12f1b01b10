/*
 * Turns an item-based contentType lambda into an index-based one via items[index]; the result may
 * be null.
 */
package com.example.dymestyandroid.ui.aicorrect

internal class ReviewContentItemContentType(
    val contentType: (item: AiCorrectListItem) -> Any?,
    val items: List<AiCorrectListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
