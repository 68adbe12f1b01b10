/*
 * Maps an index in the message list to a lazy list content type, and yields null for every valid
 * index.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.ai.AIConvMessage

internal class ItemsIndexedContentType(
    private val items: List<AIConvMessage>,
) : (Int) -> Any? {
    // Items share no content type; the item is still read so a bad index fails here.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
