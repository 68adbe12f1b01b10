/*
 * Shows a side panel of past AI conversations and reports over a dimmed backdrop, with paged
 * loading, a multi-select edit mode and confirmed deletion. All screen state lives in remembered
 * holders that are passed by reference into loadHistory and deleteConversations, together with one
 * shared Mutex and the list state. The first page loads on entry, and later pages load when
 * scrolling reaches the last row. Rows and selections are identified by historyItemKey. Confirming
 * the dialog hands the selected keys to deleteConversations and then leaves edit mode.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex

/**
 * Builds the identity of a row from its source type and conversation id, with null parts written
 * as empty strings. For example, "chat" and "42" give "chat|42", and two nulls give "|". The same
 * string serves as the LazyColumn key and as the entry in selectedKeys, so two rows with the same
 * pair would share both.
 */
private fun historyItemKey(item: AiConversationHistoryItemResp): String {
    return "${item.sourceType.orEmpty()}|${item.conversationId.orEmpty()}"
}

/**
 * Every callback is optional. A null onDismissRequest falls back to popping the back stack, and a
 * null onOpenConversation falls back to navigating to the history detail route.
 */
@Composable
fun ConversationHistoryScreen(
    navController: NavHostController,
    onDismissRequest: (() -> Unit)? = null,
    onOpenConversation: ((sourceType: String, conversationId: String, title: String, messageCount: Long) -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val loadMutex = remember { Mutex() }
    // The fallback lambda is remembered per navController, so its identity stays stable across
    // recompositions.
    val handleDismiss = onDismissRequest ?: remember(navController) { { navController.popBackStack() } }
    val conversations = remember { mutableStateOf<List<AiConversationHistoryItemResp>>(emptyList()) }
    val isInitialLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    val hasMoreContent = remember { mutableStateOf(true) }
    // Page numbering starts at 1, and the entry effect resets it to 1 before the first load.
    val currentPage = remember { mutableStateOf(1) }
    val editing = remember { mutableStateOf(false) }
    // Each toggle assigns a new set instead of mutating this one in place, because only assigning
    // a different value makes the state holder notify readers and recompose the rows.
    val selectedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingDeleteConfirm = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    val configuration = LocalConfiguration.current
    // The panel takes 70% of the screen width. For example, a 400dp wide screen gives a 280dp
    // panel.
    val screenWidth = (configuration.screenWidthDp * 0.7f).dp

    // The lambda is keyed only on objects that stay stable for the screen's lifetime. It reads the
    // state holders when it is called, so it always sees the current selection rather than a
    // captured one.
    val handleConfirmDelete = remember(scope, context, loadMutex, listState) {
        {
            // The selection is read before exitEditMode receives the same holder, so the delete
            // works on exactly the keys chosen at confirm time.
            val keysToDelete = selectedKeys.value
            // The dialog is hidden before the delete starts, whatever the outcome of the delete.
            pendingDeleteConfirm.value = false
            // An empty selection skips the delete call entirely, but edit mode is still left
            // below.
            if (keysToDelete.isNotEmpty()) {
                deleteConversations(
                    context = context,
                    scope = scope,
                    loadMutex = loadMutex,
                    listState = listState,
                    conversations = conversations,
                    isRefreshing = isRefreshing,
                    isInitialLoading = isInitialLoading,
                    originalKeys = keysToDelete,
                    hasMoreContent = hasMoreContent,
                    currentPage = currentPage
                )
            }
            // This runs whether or not anything was deleted, so confirming always returns to
            // normal browsing.
            exitEditMode(editing, selectedKeys)
        }
    }

    // The dialog's visibility follows pendingDeleteConfirm. Cancelling only hides the dialog and
    // keeps the current selection and edit mode.
    ConfirmDialog(
        visible = pendingDeleteConfirm.value,
        onConfirm = handleConfirmDelete,
        onDismiss = { pendingDeleteConfirm.value = false },
        title = stringResource(R.string.ai_chat_delete_session_title),
        content = stringResource(R.string.ai_chat_delete_session_confirm),
        confirmText = stringResource(R.string.common_confirm),
        cancelText = stringResource(R.string.common_cancel)
    )

    // Reset paging and load the first page
    LaunchedEffect(Unit) {
        // Keying the effect on Unit makes this reset and first load run once each time the screen
        // enters composition.
        currentPage.value = 1
        hasMoreContent.value = true
        loadHistory(
            loadMutex, scope, context, isRefreshing, isInitialLoading, conversations,
            hasMoreContent, currentPage, listState, false, true
        )
    }

    // Load the next page once the end of the list becomes visible
    LaunchedEffect(listState) {
        // Any change to one of the five observed values re-runs the check below. The check fires
        // when the last visible row index reaches the last item. For example, with 20 items, index
        // 19 satisfies 19 >= 19 and triggers a load. No load starts while either loading flag is
        // set, when hasMore is false, or when the list is empty.
        combine(
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index },
            snapshotFlow { conversations.value.size },
            snapshotFlow { hasMoreContent.value },
            snapshotFlow { isInitialLoading.value },
            snapshotFlow { isRefreshing.value }
        ) { lastVisibleIndex, itemCount, hasMore, loading, refreshing ->
            if (lastVisibleIndex != null && hasMore && !loading && !refreshing && itemCount > 0 &&
                lastVisibleIndex >= itemCount - 1
            ) {
                // This differs from the entry load only in its last two flags.
                loadHistory(
                    loadMutex, scope, context, isRefreshing, isInitialLoading, conversations,
                    hasMoreContent, currentPage, listState, true, false
                )
            }
        }.collect { }
    }

    // With visible fixed to true, the panel fades in over 150 ms when first composed.
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(animationSpec = tween(150), initialAlpha = 0f),
        exit = fadeOut(animationSpec = tween(150), targetAlpha = 0f)
    ) {
        Box(Modifier.fillMaxSize()) {
            // This is the full-screen dim layer behind the panel. Tapping it cancels edit mode if
            // it is active and otherwise dismisses the screen. Setting the indication to null
            // removes the ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.BlackOverlay30)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) {
                        // Edit mode takes priority, so the first outside tap while selecting never
                        // closes the screen.
                        if (editing.value) exitEditMode(editing, selectedKeys) else handleDismiss()
                    }
            )

            // The empty click handler consumes taps on the panel, so they never reach the backdrop
            // drawn beneath it and never dismiss the screen.
            Box(
                modifier = Modifier
                    .width(screenWidth)
                    .fillMaxHeight()
                    .statusBarsPadding()
                    .background(AppColors.BgSecondary)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) { }
            ) {
                Column(Modifier.fillMaxSize()) {
                    // The 48dp start padding leaves room on the left of the header.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 48.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // In edit mode the title switches to the selection prompt.
                        Text(
                            if (editing.value) stringResource(R.string.common_choose) else stringResource(R.string.ai_history_title),
                            color = AppColors.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // The edit entry button appears only when there is at least one
                        // conversation. While editing, it is replaced by a cancel button.
                        if (editing.value) {
                            TextButton(onClick = { exitEditMode(editing, selectedKeys) }) {
                                Text(stringResource(R.string.ai_session_edit_cancel), color = AppColors.BluePrimary, fontSize = 14.sp)
                            }
                        } else if (conversations.value.isNotEmpty()) {
                            IconButton(onClick = { editing.value = true }, modifier = Modifier.size(36.dp)) {
                                Icon(Icons.Default.EditNote, stringResource(R.string.ai_session_edit), tint = AppColors.TextPrimary, modifier = Modifier.size(22.dp))
                            }
                        }
                    }

                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Rows come from deduplicateConversations instead of the raw list, since
                        // LazyColumn rejects duplicate keys. The paging check above still counts
                        // the raw list.
                        items(items = deduplicateConversations(conversations.value), key = { historyItemKey(it) }) { item ->
                            val selKey = historyItemKey(item)
                            // Selection is looked up by key, so the highlight follows the
                            // conversation even if its position in the list changes.
                            val isSelected = selectedKeys.value.contains(selKey)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (editing.value) {
                                    // The local conversation entry is shown with a disabled
                                    // indicator and can never be selected for deletion.
                                    val canSelect = item.conversationId != AiChatViewModel.LOCAL_CONVERSATION_ID
                                    SelectionIndicator(
                                        selected = isSelected,
                                        modifier = Modifier.padding(end = 10.dp),
                                        size = 22.dp,
                                        enabled = canSelect,
                                        selectedColor = AppColors.BluePrimary,
                                        unselectedColor = AppColors.TextSecondary.copy(alpha = 0.35f),
                                        borderColor = AppColors.Border,
                                        disabledColor = AppColors.Border.copy(alpha = 0.2f),
                                        onClick = {
                                            if (canSelect) {
                                                // Tapping toggles the key: a selected row is removed
                                                // from the set and an unselected row is added.
                                                selectedKeys.value = selectedKeys.value.toMutableSet().apply {
                                                    if (isSelected) remove(selKey) else add(selKey)
                                                }
                                            }
                                        }
                                    )
                                }
                                // The title is trimmed, and a null or blank title falls back to
                                // the default session title. For example, "  " shows the default.
                                ChatInputRow(
                                    text = item.title.orEmpty().trim().ifBlank { context.getString(R.string.ai_chat_default_session_title) },
                                    isLocal = item.conversationId == AiChatViewModel.LOCAL_CONVERSATION_ID,
                                    modifier = Modifier.weight(1f),
                                    backgroundColor = if (isSelected) AppColors.BluePrimary.copy(alpha = 0.12f) else AppColors.BgSecondary,
                                    horizontalPadding = 16.dp,
                                    verticalPadding = 14.dp,
                                    textColor = if (isSelected) AppColors.BluePrimary else AppColors.TextPrimary,
                                    textFontSize = 15.sp,
                                    textMaxLines = 2,
                                    textFontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                                    borderColor = if (isSelected) AppColors.BluePrimary.copy(alpha = 0.3f) else null,
                                    paddingValues = PaddingValues(horizontal = 1.dp, vertical = 1.dp),
                                    onClick = {
                                        if (editing.value) {
                                            // In edit mode, tapping a row toggles it the same way
                                            // as the indicator, and the same local-entry guard
                                            // applies.
                                            if (item.conversationId != AiChatViewModel.LOCAL_CONVERSATION_ID) {
                                                selectedKeys.value = selectedKeys.value.toMutableSet().apply {
                                                    if (isSelected) remove(selKey) else add(selKey)
                                                }
                                            }
                                        } else {
                                            // A null or blank id makes the tap do nothing, because
                                            // no route or callback can be built without one.
                                            val conversationId = item.conversationId
                                            if (!conversationId.isNullOrBlank()) {
                                                // Reports always pass a message count of 0, while
                                                // chats pass the item's count or 0 if it is missing.
                                                // When onOpenConversation is set, invoke returns
                                                // Unit, which is non-null, so the ?: navigation runs
                                                // only when the callback is absent.
                                                if (item.sourceType == HISTORY_SOURCE_TYPE_REPORT) {
                                                    onOpenConversation?.invoke("report", conversationId, item.title.orEmpty(), 0)
                                                        ?: navController.navigate(Screen.AiHistoryDetail.createRoute("report", conversationId, item.title.orEmpty()))
                                                } else {
                                                    val messageCount = item.messageCount ?: 0
                                                    onOpenConversation?.invoke("chat", conversationId, item.title.orEmpty(), messageCount)
                                                        ?: navController.navigate(Screen.AiHistoryDetail.createRoute("chat", conversationId, item.title.orEmpty(), messageCount))
                                                }
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }

                    // ── 底部区域（固定不动）：加载更多 ──
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Only the initial load shows this spinner. The isRefreshing state is not
                        // displayed here.
                        if (isInitialLoading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 8.dp).size(28.dp),
                                color = AppColors.BluePrimary,
                                strokeWidth = 3.dp
                            )
                        }
                    }
                }

            }
        }
    }
}
