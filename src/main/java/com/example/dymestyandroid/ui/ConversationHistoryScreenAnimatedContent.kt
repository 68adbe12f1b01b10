/*
 * Renders the conversation history panel as a column with three parts: a header holding the title
 * and either a close button or the edit-mode buttons, a pull-to-refresh list of conversations, and
 * a bottom area that shows either a delete bar or a settings button. The caller owns all list,
 * paging, loading and selection state as MutableState holders, and this composable reads and
 * writes them directly so every change recomposes the panel. Refresh goes through loadHistoryAsync
 * with the shared mutex and paging states. Item taps go through
 * ChatActionUtil.handleConversationItemClick. Edit mode starts on a long-press and ends through
 * exitEditMode, which takes selectedKeys.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeDoneBackground
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Extension on AnimatedVisibilityScope, so it can only be called from inside animated content.
 */
@Composable
fun AnimatedVisibilityScope.ConversationHistoryScreenAnimatedContent(
    onOpenSettings: (() -> Unit)?,
    navController: NavHostController,
    onDismissRequest: (() -> Unit)?,
    editMode: MutableState<Boolean>,
    records: MutableState<List<AiConversationHistoryItemResp>>,
    selectedKeys: MutableState<Set<String>>,
    scope: CoroutineScope,
    loadMutex: Mutex,
    ctx: Context,
    listState: LazyListState,
    isRefreshing: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    focusManager: FocusManager,
    onOpenConversation: (String?, String?, String, Long?) -> Unit,
    showDeleteConfirm: MutableState<Boolean>
) {
    // Status-bar and navigation-bar insets are padded separately, so the header clears the status
    // bar and the bottom bars clear the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(backgroundPrimary)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .let { m ->
                // Swallows taps so they don't reach content behind the panel
                with(UiUtil) { m.noRippleClick { } }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the title take the leftover width and pushes the buttons to the end;
            // a long title is cut to one ellipsized line instead of squeezing them.
            Text(
                text = stringResource(R.string.assistant_conversations),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 2.dp, top = 2.dp, end = 8.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            if (editMode.value) {
                // Keys are rebuilt from the current records on every recomposition in edit mode,
                // so the select-all target always matches the loaded list.
                val allItemKeys = records.value.map { historyItemKey(it) }
                // Only keys with a non-empty part on both sides of the separator are selectable
                val allKeysWithSeparator = allItemKeys.filter { key ->
                    key.contains('|') && !key.startsWith('|') && !key.endsWith('|')
                }
                // Only counts are compared, not contents: with 2 selectable keys and any 2
                // selected keys, the button reads cancel. An empty selectable list always gives
                // false, so the button then reads all.
                val isAllSelected = selectedKeys.value.size == allKeysWithSeparator.size && allKeysWithSeparator.isNotEmpty()

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggles between an empty selection and every selectable key; keys rejected
                    // by the separator filter are never added by this button.
                    EditModeActionButton(
                        text = stringResource(
                            if (isAllSelected) R.string.common_cancel else R.string.common_all
                        ),
                        backgroundColor = Color.White,
                        contentColor = textPrimary,
                        onClick = {
                            selectedKeys.value = if (isAllSelected) emptySet() else allKeysWithSeparator.toSet()
                        }
                    )
                    // Leaves edit mode through exitEditMode, which also receives selectedKeys.
                    EditModeActionButton(
                        text = stringResource(R.string.common_done),
                        backgroundColor = EditModeDoneBackground,
                        contentColor = Color.White,
                        onClick = {
                            editMode.exitEditMode(selectedKeys)
                        }
                    )
                }
            } else {
                // This button exists only outside edit mode, but its lambda reads editMode when
                // tapped, so it leaves edit mode first if the flag is set at that moment, then
                // dismisses.
                IconButton(
                    onClick = {
                        if (editMode.value) {
                            editMode.exitEditMode(selectedKeys)
                        }
                        onDismissRequest?.invoke()
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(R.string.common_back),
                        tint = textPrimary
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Weight 1f gives the list all height between the header and the bottom bar, so the bottom
        // bar stays pinned below it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The state is rebuilt from isRefreshing on every recomposition, so the spinner
            // follows whatever loadHistoryAsync writes to that flag.
            val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = isRefreshing.value)
            SwipeRefresh(
                state = swipeRefreshState,
                onRefresh = {
                    if (!editMode.value) {
                        // Pulling to refresh does nothing in edit mode, so the list is not
                        // replaced under a selection. Otherwise paging resets to page 1 and
                        // hasMore to true before loading.
                        currentPage.value = 1
                        hasMore.value = true
                        // Runs as a refresh, not a load-more, and passes the same mutex and state
                        // holders as the caller's other loads.
                        loadHistoryAsync(
                            scope = scope,
                            loadMutex = loadMutex,
                            ctx = ctx,
                            isRefreshingState = isRefreshing,
                            isLoadingState = isLoading,
                            recordsState = records,
                            hasMoreState = hasMore,
                            currentPageState = currentPage,
                            listState = listState,
                            loadMore = false,
                            refresh = true
                        )
                    }
                }
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 0.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // Skeletons show only while the first load runs with no records. A refresh
                    // with records already loaded keeps the real rows on screen.
                    if (records.value.isEmpty() && isLoading.value) {
                        // Seven placeholder rows fill the list while nothing has loaded.
                        items(7) {
                            ConversationItemSkeleton(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 0.dp, vertical = 0.dp)
                            )
                        }
                    } else {
                        // Rows have no explicit key, so items are matched by position. The click
                        // lambda reads editMode and computes the key at tap time. The toggle
                        // copies the set before adding or removing, so selectedKeys gets a new set
                        // and the change is observed; it accepts any key, including ones the
                        // select-all filter drops.
                        items(records.value) { item ->
                            ConversationItem(
                                item = item,
                                editMode = editMode.value,
                                isSelected = selectedKeys.value.contains(historyItemKey(item)),
                                onClick = {
                                    val currentEditMode = editMode.value
                                    val key = historyItemKey(item)
                                    ChatActionUtil.handleConversationItemClick(
                                        editMode = currentEditMode,
                                        item = item,
                                        key = key,
                                        focusManager = focusManager,
                                        navController = navController,
                                        onOpenConversation = onOpenConversation,
                                        onToggleEditSelection = {
                                            val current = selectedKeys.value.toMutableSet()
                                            if (current.contains(key)) current.remove(key) else current.add(key)
                                            selectedKeys.value = current
                                        }
                                    )
                                },
                                onLongClick = {
                                    if (!editMode.value) {
                                        // A long-press outside edit mode enters edit mode and
                                        // replaces any old selection with just this item.
                                        editMode.value = true
                                        selectedKeys.value = setOf(historyItemKey(item))
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }

        // The count is the raw size of selectedKeys, which can include keys that select-all would
        // skip.
        if (editMode.value) {
            val showCount = selectedKeys.value.size
            // The delete tap only sets showDeleteConfirm to true; what follows is up to whoever
            // owns that state.
            EditModeSelectedDeleteBar(
                selectedCount = showCount,
                onDeleteClick = { showDeleteConfirm.value = true }
            )
        } else if (onOpenSettings != null) {
            // The settings button appears only outside edit mode and only when a callback was
            // passed; otherwise nothing is drawn below the list.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, end = 16.dp, bottom = 8.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Color.Unspecified leaves the drawable's own colors instead of tinting it.
                IconButton(onClick = onOpenSettings, modifier = Modifier.size(24.dp)) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_setting),
                        contentDescription = stringResource(R.string.content_desc_settings),
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}
