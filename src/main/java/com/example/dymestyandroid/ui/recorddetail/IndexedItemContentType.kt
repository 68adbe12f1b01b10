package com.example.dymestyandroid.ui.recorddetail

/** Content type of each lazy list item; always null. */
internal class IndexedItemContentType(
    private val items: List<TranscriptListItem>,
) : (Int) -> Any? {
    /**
     * A null type means every item shares one content type for composition reuse.
     */
    override fun invoke(index: Int): Any? {
        // The unused lookup still throws IndexOutOfBoundsException for an out-of-range index.
        items.get(index)
        return null
    }
}
