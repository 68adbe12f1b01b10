/*
 * Loads and deletes AI conversation history for a Compose screen, with all list state held in
 * MutableState objects owned by the caller. Both paths launch on the given scope and end in
 * loadHistory, which is passed the shared Mutex, so a successful delete is always followed by a
 * reload from the first page.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryDeleteItem
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.utils.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Returns at once: the load runs in a coroutine on scope, so callers never suspend.
 */
internal fun loadHistoryAsync(
    scope: CoroutineScope,
    mutex: Mutex,
    context: Context,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    hasMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    listState: LazyListState,
    append: Boolean = false,
    fromPullRefresh: Boolean = false,
) {
    scope.launch {
        loadHistory(
            mutex,
            scope,
            context,
            isRefreshing,
            isLoading,
            records,
            hasMore,
            currentPage,
            listState,
            append,
            fromPullRefresh
        )
    }
}

// Keys have the form "sourceType|conversationId"; malformed or blank keys are skipped.
internal fun deleteConversations(
    scope: CoroutineScope,
    context: Context,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    mutex: Mutex,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    listState: LazyListState,
    keys: Set<String>
) {
    // Each key splits at the first "|" only, so "chat|a|b" gives source "chat" and id "a|b"; keys
    // equal after trimming collapse through distinctBy.
    val items = keys.mapNotNull { key ->
        val parts = key.split("|", limit = 2)
        if (parts.size != 2) return@mapNotNull null
        val sourceType = parts[0].trim()
        val conversationId = parts[1].trim()
        if (sourceType.isEmpty() || conversationId.isEmpty()) null
        else AiConversationHistoryDeleteItem(sourceType, conversationId)
    }.distinctBy { "${it.sourceType}|${it.conversationId}" }
    // With nothing valid to delete, no coroutine starts and no request is sent.
    if (items.isEmpty()) return

    scope.launch {
        // A missing user or id yields an empty string, which stops the delete before any server
        // call.
        val userId = UserPrefs.loadUser(context)?.id?.toString() ?: ""
        if (userId.isEmpty()) return@launch
        val success = withContext(Dispatchers.IO) {
            deleteConversationsOk(context, userId, items)
        }
        VoiceRtcDiag.i(
            "ConversationHistory",
            "delete ok=$success count=${items.size} keys=${items.joinToString { "${it.sourceType}/${it.conversationId}" }}"
        )
        // On failure the list stays untouched and only the logged outcome remains.
        if (!success) return@launch
        // Rebuilds the keys in "sourceType|conversationId" form, drops matching rows locally, then
        // reloads with append = false.
        val removeSet = items.map { "${it.sourceType}|${it.conversationId}" }.toSet()
        val nextList = readConversations(records).filterNot { historyItemKey(it) in removeSet }
        records.value = nextList
        loadHistory(mutex, scope, context, isRefreshing, isLoading, records, hasMore, currentPage, listState, append = false, fullLoad = false)
    }
}

/*
 * Builds a screen that searches saved conversation history and shows the hits in pages, grouped.
 * The query, hits, error, loading flags, page number and running search job are remembered state,
 * read and written through small helper functions. One effect restarts on every query change: it
 * clears everything for a blank query, or otherwise marks the search pending, waits 200 ms and
 * fetches page 1. A second effect watches the list layout and asks for the next page once the last
 * item is visible. The grouped hits and the state are then handed to the content composable inside
 * a scaffold.
 */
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
        onBack = { navController.popBackStack() },
        containerColor = Color.Transparent,
    ) { paddingValues ->
        searchScreenContent(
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

/*
 * Builds the body of a conversation-history card and formats ISO timestamps for the list. The
 * composable puts a text column, weighted to fill the row, beside an optional check image. The
 * formatter turns an ISO string into millis and then into a fixed day/month/year label, or null if
 * parsing fails.
 */
// Body of a history card: title and optional subtitle, plus a selection mark in selection mode.
@Composable
internal fun ColumnScope.HistoryCardContent(
    showCheck: Boolean,
    checked: Boolean,
    title: String,
    subtitle: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With weight 1f this column takes whatever width the check image leaves, so a long title
        // is cut to two lines with an ellipsis rather than pushing the mark out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // An empty subtitle skips both the spacer and the text, so a title-only card has no
            // 6dp gap at its bottom.
            if (subtitle.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = subtitle,
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }
        // When showCheck is false no image is drawn and the text column gets the full row width;
        // checked only picks the drawable and its content description.
        if (showCheck) {
            Image(
                painter = painterResource(id = if (checked) R.drawable.ic_check_on_button else R.drawable.ic_check_off),
                contentDescription = if (checked) "selected" else "unselected",
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(22.dp)
            )
        }
    }
}

internal fun formatConversationListTimeFromIso(iso: String): String? {
    // A string that parseIsoMillis cannot read ends here with null, and the formatting step is
    // never reached.
    val ms = DateTimeFormatter.parseIsoMillis(iso) ?: return null
    // The pattern gives a two-digit day and month, a four-digit year, and a 24-hour time.
    return DateTimeFormatter.formatDateTime(ms, "dd/MM/yyyy HH:mm")
}

// Accessors of the search screen's state holders, under the names the screen reads them by.
internal fun searchQuery(state: MutableState<String>): String = state.value
internal fun remoteHits(state: MutableState<List<AiConversationHistorySearchHitResp>>): List<AiConversationHistorySearchHitResp> = state.value
internal fun isSearchLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun isSearchLoadingMore(state: MutableState<Boolean>): Boolean = state.value
internal fun isSearchPending(state: MutableState<Boolean>): Boolean = state.value
internal fun hasMoreResults(state: MutableState<Boolean>): Boolean = state.value
internal fun searchJob(state: MutableState<Job?>): Job? = state.value
internal fun setSearchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun setSearchLoadingMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
