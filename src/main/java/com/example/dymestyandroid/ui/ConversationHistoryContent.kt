/*
 * Renders the conversation history body from caller-owned state holders and picks one of three
 * views in order: a centered spinner, an empty centered placeholder, or a scrolling list. The
 * caller changes isLoading, records and hasMore, and this function only reads them. Each row
 * receives the shared editMode and selectedKeys holders, and a trailing footer is added while more
 * pages remain and loading is on.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing

/**
 * Reading the MutableState values here subscribes this composable, so a change to any of them
 * recomposes it.
 */
@Composable
fun ConversationHistoryContent(
    listState: LazyListState,
    focusManager: FocusManager,
    onOpenConversation: (conversationId: String, title: String, modelId: String, targetMessage: Long) -> Unit,
    onDismissRequest: () -> Unit,
    navController: NavHostController,
    isLoading: MutableState<Boolean>,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    editMode: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    hasMore: MutableState<Boolean>
) {

    // Initial load with nothing to show yet
    if (isLoading.value && records.value.isEmpty()) {
        // The spinner replaces the content only when there is nothing to show, so a reload keeps
        // existing rows visible.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    // Reached only when loading is off, so this is the settled no-results state.
    if (records.value.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
            }
        }
        return
    }

    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = pageContentTopSpacing,
            end = 16.dp,
            bottom = 16.dp
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys keep each row's identity across record changes, and Compose requires them to be
        // unique within the list.
        this.items(
            records.value,
            key = { item -> historyItemKey(item) }
        ) { item ->
            HistoryItem(item, focusManager, onOpenConversation, onDismissRequest, navController, editMode, selectedKeys)
        }
        // Footer shown while the next page is loading
        if (hasMore.value && isLoading.value) {
            // Both flags are needed: if hasMore is true but loading is false, no footer is shown.
            item { loadMoreFooter() }
        }
    }


}
