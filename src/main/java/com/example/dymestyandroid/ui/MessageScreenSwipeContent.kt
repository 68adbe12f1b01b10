/*
 * Renders the message screen's body inside a scaffold: a pull-to-refresh area that shows an error,
 * empty view, first-load spinner or the message list depending on the caller's load flags, with a
 * delete bar beneath it in edit mode. The caller owns all state and passes it in as plain values
 * or MutableState holders, which this code writes from item and button callbacks. Refreshes and
 * retries go to the view model with the given context and uid. Selection moves from a long press,
 * which enters edit mode, to taps that toggle ids, to the bar that shows the count and asks for
 * confirmation.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.components.state.EmptyState
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/** Scaffold body of the message screen: swipe-to-refresh list plus the edit-mode delete bar. */
@Composable
fun MessageScreenSwipeContent(
    innerPadding: PaddingValues,
    refreshing: Boolean,
    viewModel: MessageViewModel,
    context: Context,
    uid: Long,
    editMode: MutableState<Boolean>,
    items: List<UserMessageDTO>,
    loading: Boolean,
    hasLoadedOnce: Boolean,
    error: String?,
    listState: LazyListState,
    scope: CoroutineScope,
    navController: NavHostController,
    loadingMore: Boolean,
    selectedIds: MutableState<Set<Long>>,
    summaryNotExistDialogResId: MutableState<Int?>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // The refresh area takes all remaining height through weight(1f), so the delete bar added
    // below it stays at the bottom of the column.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .padding(vertical = pageContentTopSpacing)
    ) {
        // Keyed on the caller's refreshing flag, so the pull indicator follows that value rather
        // than tracking its own.
        val swipeState = rememberSwipeRefreshState(refreshing)
        SwipeRefresh(
            state = swipeState,
            onRefresh = remember(viewModel, context, uid) {
                {
                    // editMode is read through .value when the pull happens, so the remembered
                    // lambda sees the current mode even though it is keyed only on viewModel,
                    // context and uid; pulls made in edit mode do nothing.
                    if (!editMode.value) {
                        Timber.tag("MessageScreen").d("🔄 SwipeRefresh triggered")
                        viewModel.refresh(context, uid)
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // Branches are tested top to bottom and the first match wins: with items present the
            // list always shows, even if error is set. With items empty, hasLoadedOnce true and
            // loading true, no branch before else matches, so an empty list is drawn.
            when {
                error != null && items.isEmpty() && !loading && !refreshing -> {
                    Timber.tag("MessageScreen").d("❌ UI: Showing error state: $error")
                    EmptyState(
                        title = stringResource(R.string.common_request_failed),
                        subtitle = error,
                        actionText = context.getString(R.string.download_retry),
                        onAction = remember(viewModel, context, uid) {
                            {
                                Timber.tag("MessageScreen")
                                    .d("🔄 Retry button clicked")
                                // Retry asks for a fresh first page through loadPage with refresh
                                // = true instead of calling refresh().
                                viewModel.loadPage(context, uid, refresh = true)
                            }
                        }
                    )
                }

                // Requiring hasLoadedOnce keeps the empty view from appearing before any load has
                // finished.
                items.isEmpty() && !loading && !refreshing && hasLoadedOnce -> {
                    Timber.tag("MessageScreen").d("📭 UI: Showing empty state")
                    EmptyMessageView()
                }

                (loading || refreshing) && items.isEmpty() && !hasLoadedOnce -> {
                    Timber.tag("MessageScreen")
                        .d("⏳ UI: Showing loading state (first load)")
                    FullScreenLoading()
                }

                else -> {
                    Timber.tag("MessageScreen")
                        .d("📋 UI: Showing list with ${items.size} items")
                    AppLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Row keys join id and position, so repeated ids stay unique, e.g. id 7 at
                        // positions 0 and 3 gives "7_0" and "7_3". Long press sets edit mode and
                        // adds the id; a tap removes the id if it is present and adds it
                        // otherwise. Each change assigns a new Set.
                        itemsIndexed(
                            items,
                            key = { index, item -> "${item.id}_$index" }) { _, item ->
                            MessageItem(
                                item = item,
                                isEditMode = editMode.value,
                                context = context,
                                viewModel = viewModel,
                                selectedIds = selectedIds,
                                scope = scope,
                                navController = navController,
                                onLongSelect = { itemId ->
                                    editMode.value = true
                                    selectedIds.value = selectedIds.value + itemId
                                },
                                onToggleSelect = { itemId ->
                                    selectedIds.value =
                                        if (itemId in selectedIds.value) selectedIds.value - itemId else selectedIds.value + itemId
                                },
                                onSummaryNotExistDialog = { summaryNotExistDialogResId.value = it }
                            )
                        }
                        // The footer row with its fixed key is added after the messages only while
                        // another page is loading.
                        if (loadingMore) {
                            item(key = "loading_more") {
                                LoadingMoreIndicator()
                            }
                        }
                    }
                }
            }
        }

        // The bar reports selectedIds.size. Its click only sets showDeleteConfirm and deletes
        // nothing itself.
        if (editMode.value) {
            EditModeSelectedDeleteBar(
                selectedCount = selectedIds.value.size,
                onDeleteClick = remember { { showDeleteConfirm.value = true } }
            )
        }
    }
}
