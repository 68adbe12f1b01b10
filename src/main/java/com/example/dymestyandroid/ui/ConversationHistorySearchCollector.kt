/*
 * Loads the next page of remote search hits as a list scrolls near its end. It collects pairs of
 * the first visible index and the item count. When the position is within three items of the end
 * and no search is loading, pending or exhausted, it calls runRemoteSearch for the following page
 * with the shared search state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

private class ConversationHistorySearchCollector(
    private val remoteSearchHasMore: MutableState<Boolean>,
    private val remoteSearchLoading: MutableState<Boolean>,
    private val remoteSearchLoadingMore: MutableState<Boolean>,
    private val searchPending: MutableState<Boolean>,
    private val remoteSearchPage: MutableState<Int>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val remoteHits: MutableState<List<AiConversationHistorySearchHitResp>>,
    private val remoteSearchError: MutableState<String?>,
    private val searchJob: MutableState<Job?>,
) : FlowCollector<Pair<Int?, Int>> {
    override suspend fun emit(value: Pair<Int?, Int>) {
        val (firstVisibleIndex, count) = value
        // A null index or a non-positive count gives no position to compare, so nothing loads.
        if (firstVisibleIndex == null) return
        if (count <= 0) return
        // Example: with count 20, loading starts once the first visible index reaches 17. The four
        // state checks stop a second request while one is loading or pending, or once there are no
        // more hits.
        if (firstVisibleIndex >= count - 3 &&
            remoteSearchHasMore.value &&
            !remoteSearchLoading.value &&
            !remoteSearchLoadingMore.value &&
            !searchPending.value
        ) {
            // Asks for remoteSearchPage + 1, so page 3 is requested after page 2.
            runRemoteSearch(
                ctx,
                scope,
                searchQuery,
                remoteHits,
                remoteSearchError,
                remoteSearchHasMore,
                remoteSearchLoading,
                remoteSearchLoadingMore,
                searchPending,
                searchJob,
                remoteSearchPage,
                remoteSearchPage.value + 1,
                true
            )
        }
    }
}
