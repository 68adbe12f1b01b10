/*
 * Jumps the list to its first item without animation, but only when expanded.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopIfExpanded(expanded: Boolean, listState: LazyListState) {
    if (expanded) listState.scrollToItem(0)
}
