/*
 * Adapts a per-item content-type function into a lookup by index over items; null results pass
 * through unchanged.
 */
package com.example.dymestyandroid.ui.components.assistant

private class ItemContentTypeLookup(
    private val contentType: (VoiceResourcePickItem) -> Any?,
    private val items: List<VoiceResourcePickItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
