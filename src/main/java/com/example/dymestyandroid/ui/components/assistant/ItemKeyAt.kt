/*
 * Maps a list index to that item's key; an out-of-range index throws.
 */
package com.example.dymestyandroid.ui.components.assistant

internal class ItemKeyAt(
    private val key: (ScopePickItem) -> String,
    private val items: List<ScopePickItem>,
) : (Int) -> String {
    override fun invoke(index: Int) = key(items[index])
}
