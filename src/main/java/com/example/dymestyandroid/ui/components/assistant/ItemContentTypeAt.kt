/*
 * Maps a list index to that item's content type; an out-of-range index throws.
 */
package com.example.dymestyandroid.ui.components.assistant

internal class ItemContentTypeAt(
    private val contentType: (ScopePickItem) -> String,
    private val items: List<ScopePickItem>,
) : (Int) -> String {
    override fun invoke(index: Int) = contentType(items[index])
}
