/*
 * Adapts a key function that takes an index and an item into an index-only lookup. It fetches the
 * item at that index, which must be in range.
 */
package com.example.dymestyandroid.ui.recorddetail

private class ItemKeyProvider(
    private val items: List<TranscriptListItem>,
    private val key: (Int, TranscriptListItem) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
