package com.example.dymestyandroid.ui.components.assistant

/**
 * Maps a list index to the item's content type using the given [contentType] function.
 */
internal class ScopeItemTypeA(
    private val contentType: (ScopePickItem) -> Any?,
    private val items: List<ScopePickItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result means the item has no content type.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
