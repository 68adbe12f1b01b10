/*
 * Watches the list's layout and feeds LoadMoreCollector a boolean that turns true when the user
 * has scrolled near the bottom. It does nothing during remote search. The paging flags are
 * captured once, when the function is called, and are not re-read for each emission.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeListEnd(
    inRemoteSearch: Boolean,
    listState: LazyListState,
    hasMore: Boolean,
    loadingMore: Boolean,
    loading: Boolean,
    vm: TranslationFolderRecordingsViewModel,
    translationFolderId: Long,
) {
    // Returning here means no flow is set up at all, so no load-more signal is produced.
    if (inRemoteSearch) return
    snapshotFlow {
        val layout = listState.layoutInfo
        val visibleItems = layout.visibleItemsInfo
        if (visibleItems.isEmpty()) return@snapshotFlow false
        val lastVisible = visibleItems.last()
        val total = layout.totalItemsCount
        // With 10 items, a last visible index of 8 or 9 counts as the end; a list of one item
        // never qualifies.
        val atEndOfList = total > 1 && lastVisible.index >= (total - 2)
        // Stops a short list that fits on screen from triggering at the top; the 48 is compared
        // against a pixel scroll offset.
        val notAtTop = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 48
        atEndOfList && notAtTop
    }
        .distinctUntilChanged()
        .collect(LoadMoreCollector(hasMore, loadingMore, loading, vm, translationFolderId))
}
