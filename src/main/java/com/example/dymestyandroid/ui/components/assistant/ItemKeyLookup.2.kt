/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.example.dymestyandroid.ui.components.assistant

private class ItemKeyLookup(
    private val key: (VoiceResourcePickItem) -> Any,
    private val items: List<VoiceResourcePickItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
