/*
 * Answers null for every index, whatever item sits at that position in the list.
 */
package com.example.dymestyandroid.ui.recorddetail

private class ItemContentTypeProvider(
    private val items: List<TranscriptListItem>
) : (Int) -> Any? {
    // コンテンツタイプは指定しない
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
