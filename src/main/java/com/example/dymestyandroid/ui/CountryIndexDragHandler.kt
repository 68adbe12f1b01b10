/*
 * Turns a vertical drag along the index letter strip into jumps of the country list. The finger's
 * height is mapped to a letter, and the letter is looked up in the section map to get the list
 * position to scroll to.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CountryIndexDragHandler(
    private val indexLetters: List<String>,
    private val coroutineScope: CoroutineScope,
    private val sectionIndexMap: State<Map<String, Int>>,
    private val listState: LazyListState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures { change, _ ->
            change.consume()
            // The height is clamped to at least 1 so the division below never divides by zero
            // before layout.
            val h = size.height.coerceAtLeast(1)
            // For example, with a 260 px strip, 26 letters and y = 55, the index is 5.5, truncated
            // to 5; a drag above or below the strip clamps to the first or last letter.
            val idx = ((change.position.y / h) * indexLetters.size).toInt()
                .coerceIn(0, indexLetters.lastIndex)
            // Letters that have no section in the map are ignored.
            val target = sectionIndexMap.value[indexLetters[idx]] ?: return@detectVerticalDragGestures
            // scrollToItem suspends, so a new coroutine is launched for every drag event.
            coroutineScope.launch { listState.scrollToItem(target) }
        }
    }
}
