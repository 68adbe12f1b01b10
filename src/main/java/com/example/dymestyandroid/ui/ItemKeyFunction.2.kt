/*
 * Maps a lazy-list index to the key of the record at that position.
 */
package com.example.dymestyandroid.ui

internal class ItemKeyFunction(
    private val key: (SubscriptionRecord) -> Any,
    private val items: List<SubscriptionRecord>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
