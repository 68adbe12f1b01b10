/*
 * Watches the scroll position of remote search results and fetches the next page as the user nears
 * the bottom. It serves as a flow collector: each emitted pair holds the last visible index, or
 * null, and the current item count. When the position is close enough and no search is loading,
 * loading more or pending, it calls runRemoteSearch in append mode for the page after
 * remoteSearchPage.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

private class RemoteSearchNextPage(
    private val remoteSearchHasMore: MutableState<Boolean>,
    private val remoteSearchLoading: MutableState<Boolean>,
    private val remoteSearchLoadingMore: MutableState<Boolean>,
    private val searchPending: MutableState<Boolean>,
    private val remoteSearchPage: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val searchQuery: MutableState<String>,
    private val remoteHits: MutableState<List<AiConversationHistorySearchHitResp>>,
    private val remoteSearchError: MutableState<String?>,
    private val searchJob: MutableState<Job?>
) : FlowCollector<Pair<Int?, Int>> {

    // Requests the next result page once the last visible hit is within three items of the end.
    override suspend fun emit(value: Pair<Int?, Int>) {
        val lastVisible = value.first
        val itemCount = value.second

        // Example: with 12 hits, indices 9 to 11 qualify; an empty list never triggers.
        if (lastVisible != null && itemCount > 0 && lastVisible >= itemCount - 3) {
            // All three busy flags must be clear, so a request in flight or a pending query blocks
            // a duplicate fetch, and hasMore being false ends paging.
            if (remoteSearchHasMore.value &&
                !remoteSearchLoading.value &&
                !remoteSearchLoadingMore.value &&
                !searchPending.value
            ) {
                // The target page follows the current one, so page 2 requests page 3.
                runRemoteSearch(
                    context = context,
                    scope = scope,
                    searchKeywordState = searchQuery,
                    remoteHitsState = remoteHits,
                    remoteSearchErrorState = remoteSearchError,
                    remoteSearchHasMoreState = remoteSearchHasMore,
                    remoteSearchLoadingState = remoteSearchLoading,
                    remoteSearchLoadingMoreState = remoteSearchLoadingMore,
                    searchPendingState = searchPending,
                    searchJobState = searchJob,
                    remoteSearchPageState = remoteSearchPage,
                    pageNumber = remoteSearchPage.value + 1,
                    append = true
                )
            }
        }
    }
}
