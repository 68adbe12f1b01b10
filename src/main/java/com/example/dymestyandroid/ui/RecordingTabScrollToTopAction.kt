/*
 * Resets the list the user is currently looking at to its first item. The list to scroll depends
 * on whether remote search is active and, if not, on the selected tab.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the visible list (search hits, recordings or history) to the top; failures are ignored.
 */
internal class RecordingTabScrollToTopAction(
    private val inRemoteSearch: Boolean,
    private val searchHitsListState: LazyListState,
    private val tabRow: TabRecord,
    private val recordingListState: LazyListState,
    private val historyListState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Remote search wins over the tab: while it is active, the hits list scrolls even if the
        // Recording tab is selected.
        val target = when {
            inRemoteSearch -> searchHitsListState
            tabRow == TabRecord.Recording -> recordingListState
            else -> historyListState
        }
        // scrollToItem jumps without animation, and runCatching catches and drops any exception it
        // throws.
        scope.runCatching { target.scrollToItem(0) }
    }
}
