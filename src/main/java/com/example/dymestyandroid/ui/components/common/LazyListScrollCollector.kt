/*
 * Collects item indices from a flow and scrolls the given lazy list to each one, keeping every
 * index inside the list's bounds.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.coerceIn

internal class LazyListScrollCollector<T>(
    private val state: LazyListState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val size = state.layoutInfo.totalItemsCount
        // With no items there is nothing to scroll to, so the value is dropped.
        if (size <= 0) return
        // -1 requests a scroll to the very bottom of the list.
        if (value == -1) {
            state.scrollLazyListToTrueBottom(size - 1)
        } else {
            // For example, 12 in a 10-item list becomes 9, and negatives become 0.
            val clamped = value.coerceIn(0, size - 1)
            state.scrollToItem(clamped)
        }
    }
}
