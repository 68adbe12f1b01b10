/*
 * Builds a suspend block that scrolls to the first item of the search-hits list during remote
 * search, or of the main list otherwise.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal fun scrollToTopCoroutine(
    inRemoteSearch: Boolean,
    searchHitsListState: LazyListState,
    listState: LazyListState,
): suspend CoroutineScope.() -> Unit = {
    // Scroll failures are swallowed
    if (inRemoteSearch) {
        runCatching { searchHitsListState.scrollToItem(0) }
    } else {
        runCatching { listState.scrollToItem(0) }
    }
    Unit
}
