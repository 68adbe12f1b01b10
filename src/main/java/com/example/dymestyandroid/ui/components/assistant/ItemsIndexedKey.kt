/*
 * Turns a key function that takes an index and a message into an index-only lookup over one fixed
 * message list.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.ai.AIConvMessage

internal class ItemsIndexedKey(
    private val items: List<AIConvMessage>,
    private val key: (index: Int, item: AIConvMessage) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
