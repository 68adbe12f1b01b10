/*
 * Builds a screen that searches saved conversation history and shows the hits in pages, grouped.
 * The query, hits, error, loading flags, page number and running search job are remembered state,
 * read and written through small helper functions. One effect restarts on every query change: it
 * clears everything for a blank query, or otherwise marks the search pending, waits 200 ms and
 * fetches page 1. A second effect watches the list layout and asks for the next page once the last
 * item is visible. The grouped hits and the state are then handed to the content composable inside
 * a scaffold.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.ui.components.common.PageScaffold
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun ConversationHistorySearchScreen(navController: NavHostController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<AiConversationHistorySearchHitResp>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(1) }
    // Stays true during the debounce wait, so the load-more check below won't page through results
    // for a query that is about to be replaced.
    val isPending = remember { mutableStateOf(false) }
    // Keeps the running search job so the next query change can cancel it before starting a new
    // one.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    val hasQuery = searchQuery(query).trim().isNotEmpty()
    val isSearchInProgress = isSearchLoading(isLoading) || isSearchPending(isPending)
    // Keyed on the current hits list, so grouping runs again only when a new list is stored.
    val groupedHits = remember(remoteHits(hits)) {
        val currentHits = remoteHits(hits)
        groupAiHistorySearchHits(currentHits)
    }
    val listState = rememberLazyListState()

    // Handle search query changes with debounce and remote search
    val currentQuery = searchQuery(query)
    // Compose cancels this coroutine and launches a new one whenever the text changes. The delay
    // below therefore acts as a debounce: only text left unchanged for 200 ms reaches the fetch.
    LaunchedEffect(currentQuery) {
        // Cancel any existing search job
        searchJob(searchJob)?.cancel()
        
        val normalizedQuery = searchQuery(query).trim()
        // Text such as "   " trims to empty and is handled like no query.
        if (normalizedQuery.isEmpty()) {
            // Clear results immediately for empty query
            setRemoteHits(hits, emptyList())
            setRemoteSearchError(error, null)
            setRemoteSearchHasMore(hasMore, false)
            setSearchLoading(isLoading, false)
            setSearchLoadingMore(isLoadingMore, false)
            setSearchPending(isPending, false)
            return@LaunchedEffect
        }

        // Mark as pending (debouncing)
        setSearchPending(isPending, true)
        
        // Debounce delay
        delay(200L)
        
        // Reset pagination and fetch results
        setRemoteSearchPage(currentPage, 1)
        // The fresh search passes page 1 and false as its last argument, while the load-more path
        // passes the next page and true.
        runRemoteSearch(
            context,
            coroutineScope,
            query,
            hits,
            error,
            hasMore,
            isLoading,
            isLoadingMore,
            isPending,
            searchJob,
            currentPage,
            1,
            false
        )
    }

    // Handle scroll for load more
    LaunchedEffect(listState, hasQuery, hasMoreResults(hasMore)) {
        // With no query there is nothing to page through. The effect is keyed on hasQuery and
        // hasMore, so it restarts when either changes.
        if (!hasQuery) return@LaunchedEffect
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index
            lastVisible to layoutInfo.totalItemsCount
        }.collect { (lastVisibleIndex, totalItems) ->
            if (lastVisibleIndex != null && lastVisibleIndex >= totalItems - 1) {
                // The layout flow can emit several times while the bottom is in view. This guard
                // keeps those emissions from firing overlapping requests while a search is
                // loading, loading more or pending.
                if (!hasMoreResults(hasMore) || isSearchLoading(isLoading) || isSearchLoadingMore(isLoadingMore) || isSearchPending(isPending)) {
                    return@collect
                }
                // For example, after page 1 has loaded, currentPage is 1 and this asks for page 2.
                val nextPage = currentPage.value + 1
                
                runRemoteSearch(
                    context,
                    coroutineScope,
                    query,
                    hits,
                    error,
                    hasMore,
                    isLoading,
                    isLoadingMore,
                    isPending,
                    searchJob,
                    currentPage,
                    nextPage,
                    true
                )
            }
        }
    }

    PageScaffold(
        title = stringResource(R.string.ai_history_search_title),
        onBackClick = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        ConversationHistorySearchContent(
            context,
            hasQuery,
            groupedHits,
            isSearchInProgress,
            focusManager,
            navController,
            listState,
            query,
            error,
            isLoadingMore,
            paddingValues
        )
    }
}
