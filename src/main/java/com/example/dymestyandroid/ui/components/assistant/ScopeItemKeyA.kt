package com.example.dymestyandroid.ui.components.assistant

/**
 * Maps a list index to the item's key using the given [key] function.
 */
internal class ScopeItemKeyA(
    private val key: (ScopePickItem) -> Any,
    private val items: List<ScopePickItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key depends only on the item, never on its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
