/*
 * Starts an appending load of conversation history when the list has scrolled near its end. The
 * instance holds the shared state holders, mutex and scope once. Each invoke call passes a fresh
 * snapshot of scroll position and flags, and when they allow it, everything goes to
 * loadHistoryAsync with append set to true.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private class LoadMoreOnScroll(
    private val scope: CoroutineScope,
    private val loadMutex: Mutex,
    private val ctx: Context,
    private val isRefreshing: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val records: MutableState<List<AiConversationHistoryItemResp>>,
    private val hasMore: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val listState: LazyListState
) {

    // Appends the next page once the last visible item is within five items of the end.
    suspend operator fun invoke(
        lastVisible: Int?,
        itemCount: Int,
        moreAvailable: Boolean,
        refreshing: Boolean,
        loading: Boolean
    ) {
        // Example: with 20 items, any last visible index from 15 upward qualifies. A null index,
        // more being false, or either busy snapshot being set skips the load.
        if (lastVisible != null &&
            lastVisible >= itemCount - 5 &&
            moreAvailable && !refreshing && !loading
        ) {
            loadHistoryAsync(
                scope = scope,
                loadMutex = loadMutex,
                ctx = ctx,
                isRefreshing = isRefreshing,
                isLoading = isLoading,
                records = records,
                hasMore = hasMore,
                currentPage = currentPage,
                listState = listState,
                append = true
            )
        }
    }
}
