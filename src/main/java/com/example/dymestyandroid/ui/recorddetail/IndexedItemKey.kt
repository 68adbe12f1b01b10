package com.example.dymestyandroid.ui.recorddetail

/** Builds the lazy list key of an item from its index and the item itself. */
internal class IndexedItemKey(
    private val key: (Int, TranscriptListItem) -> Any,
    private val items: List<TranscriptListItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. Returned keys must be unique across
     * the list.
     */
    override fun invoke(index: Int) = key(index, items.get(index))
}
