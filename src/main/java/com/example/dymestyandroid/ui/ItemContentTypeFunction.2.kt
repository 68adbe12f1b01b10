/*
 * Maps a lazy-list index to the content type of the record there, passing null results through
 * unchanged.
 */
package com.example.dymestyandroid.ui

internal class ItemContentTypeFunction(
    private val contentType: (SubscriptionRecord) -> Any?,
    private val items: List<SubscriptionRecord>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
