/*
 * Renders the conversation history area and routes to its search screen. The content composable
 * picks one of three views from shared state holders: a centred spinner while the first page
 * loads, a centred placeholder when nothing was loaded, or a lazy list of history rows followed by
 * a footer spinner while a further page is being fetched. Row selection and edit mode live in the
 * state holders passed in, which every row receives and which the search navigation resets.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing

/**
 * Leaves edit mode before pushing the search route, passing the selection holder along with it,
 * and runs the optional callback last. The callback is skipped when null.
 */
private fun navigateToSearch(
    controller: NavHostController,
    onNavigate: (() -> Unit)?,
    editMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>
) {
    if (isEditMode(editMode)) {
        exitEditMode(editMode, selectedIds)
    }
    controller.navigate("conversationHistory/search")
    onNavigate?.invoke()
}

@Composable
fun BoxScope.ConversationHistoryContent(
    listState: LazyListState,
    focusManager: FocusManager,
    onItemAction: (AiConversationHistoryItemResp, String, String, Boolean) -> Unit,
    onNavigate: (() -> Unit)?,
    controller: NavHostController,
    loading: MutableState<Boolean>,
    history: MutableState<List<AiConversationHistoryItemResp>>,
    selectedIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
    hasMore: MutableState<Boolean>
) {
    // The full-screen spinner shows only while nothing is on screen yet. Once rows exist, later
    // page loads keep the list visible and use the footer instead.
    if (isLoading(loading) && history.value.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        if (history.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                }
            }
        } else {
            // The builder is remembered against the callbacks and controller only. The history,
            // loading and selection holders are read inside it, so their changes reach the list
            // through those state reads rather than by rebuilding the lambda.
            val listContent: LazyListScope.() -> Unit = remember(focusManager, onItemAction, onNavigate, controller) {
                {
                    val list = historyItems(history)
                    // Stable per-item keys let the list keep row state and scroll position when
                    // pages are appended or rows removed.
                    items(
                        items = list,
                        key = { historyItemKey(it) }
                    ) { item ->
                        ConversationHistoryItem(
                            item = item,
                            focusManager = focusManager,
                            onItemAction = onItemAction,
                            onNavigate = onNavigate,
                            navController = controller,
                            selectedIds = selectedIds,
                            editMode = editMode
                        )
                    }
                    // Loading footer while the next page is being fetched
                    if (hasMore(hasMore) && isLoading(loading)) {
                        item {
                            LoadMoreFooter()
                        }
                    }
                }
            }
            // The list state comes from the caller, so scroll position is held outside this
            // composable. Rows get 16dp side padding, the shared top spacing and 8dp gaps between
            // them.
            AppLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = pageContentTopSpacing, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = listContent
            )
        }
    }
}
