/*
 * Turns a per-item key lambda into an index lambda by reading the item at that index.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.TranslationHistoryItemDto

class ItemKeyFunction(
    private val key: (TranslationHistoryItemDto) -> Any?,
    private val items: List<TranslationHistoryItemDto>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
