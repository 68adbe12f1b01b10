/*
 * Shows a side panel of past AI conversations and reports over a dimmed backdrop, with paged
 * loading, a multi-select edit mode and confirmed deletion. All screen state lives in remembered
 * holders that are passed by reference into loadHistory and deleteConversations, together with one
 * shared Mutex and the list state. The first page loads on entry, and later pages load when
 * scrolling reaches the last row. Rows and selections are identified by historyItemKey. Confirming
 * the dialog hands the selected keys to deleteConversations and then leaves edit mode.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.data.aihistory.AiHistoryPrefetch
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppCard
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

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
        message = stringResource(R.string.ai_chat_delete_session_confirm),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel)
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

/*
 * Helpers for a conversation history side sheet that read and write Compose MutableState values
 * and coordinate edit mode, selection, opening a conversation and detail prefetching. Edit mode is
 * a pair of states, a Boolean flag and a set of selected conversation ids, and these helpers
 * always change them together. Opening a conversation goes to a caller-supplied callback when one
 * exists and otherwise navigates by route, closing the sheet either way.
 */
private fun readConversations(state: androidx.compose.runtime.MutableState<List<AiConversationHistoryItemResp>>): List<AiConversationHistoryItemResp> = state.value

private fun readIsLoading(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun readIsSearching(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsSearching(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPage(state: androidx.compose.runtime.MutableState<Int>): Int = state.value

private fun writePage(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readIsEditing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeIsEditing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value

private fun readShowSheet(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeShowSheet(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears the flag and the selection together, so the next edit session never starts with ids left
 * over from the previous one.
 */
private fun exitEditMode(
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>
) {
    writeIsEditing(isEditingState, false)
    setSelectedIds(selectedIdsState, emptySet())
}

/**
 * Starts a session with exactly the given id selected, replacing any earlier selection.
 */
internal fun enterEditMode(
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    conversationId: String
) {
    writeIsEditing(isEditingState, true)
    setSelectedIds(selectedIdsState, setOf(conversationId))
}

internal fun toggleSelected(
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    conversationId: String
) {
    val current = readSelectedIds(selectedIdsState)
    // Builds a new set instead of mutating the current one, and writes that set back. For example,
    // with {a, b} selected, toggling b gives {a} and toggling c gives {a, b, c}.
    val next = if (current.contains(conversationId)) current - conversationId else current + conversationId
    setSelectedIds(selectedIdsState, next)
}

private fun dismissSideSheet(
    onDismiss: () -> Any,
    isEditingState: androidx.compose.runtime.MutableState<Boolean>,
    selectedIdsState: androidx.compose.runtime.MutableState<Set<String>>
) {
    // Edit mode is left before onDismiss runs, so the sheet never closes while still holding a
    // selection.
    if (readIsEditing(isEditingState)) {
        exitEditMode(isEditingState, selectedIdsState)
    }
    onDismiss()
}

internal fun openConversation(
    focusManager: FocusManager,
    onOpenConversation: ((String, String, String, Long?) -> Unit)?,
    onDismiss: (() -> Unit)?,
    navController: NavHostController,
    conversationId: String,
    sourceType: String,
    chatType: String,
    anchorMessageId: Long? = null
) {
    // If either value is blank, nothing happens: focus is untouched and the sheet stays open.
    if (sourceType.isBlank() || conversationId.isBlank()) return
    focusManager.clearFocus(force = false)
    // When a callback is given, it takes precedence and navController is not used, but the sheet
    // is still dismissed afterwards.
    if (onOpenConversation != null) {
        onOpenConversation(conversationId, sourceType, chatType, anchorMessageId)
        onDismiss?.invoke()
        return
    }
    // Only a positive id adds the parameter. For example, 42 yields "&anchorMessageId=42", while
    // null, 0 or a negative id add nothing to the route.
    val anchor = anchorMessageId?.takeIf { it > 0L }?.let { "&anchorMessageId=${it}" }.orEmpty()
    // Each value is Uri-encoded so that characters such as & or = inside an id cannot split the
    // query. autoStart and resume are always fixed at 0 and 1.
    navController.navigate(
        "intelligentAssistant?autoStart=0&sessionId=${Uri.encode(conversationId)}&chatType=${Uri.encode(chatType)}&sourceType=${Uri.encode(sourceType)}&resume=1$anchor"
    )
    onDismiss?.invoke()
}

private suspend fun prefetchConversationDetails(
    context: Context,
    accessToken: String,
    items: List<AiConversationHistoryItemResp>
) {
    // Passes all of its arguments unchanged to AiHistoryPrefetch. Because it is suspend, it must
    // be called from a coroutine.
    AiHistoryPrefetch.prefetchConversationDetails(context, accessToken, items)
}

/*
 * Loads the signed-in user's AI conversation history into Compose state one page at a time and
 * warms the detail cache for the newest sessions. loadHistory runs under a shared mutex, so only
 * one load at a time changes the list, the page number and the flags. A fresh load shows cached
 * page one first, then replaces it with a forced remote fetch. An append fetches the next page and
 * merges it into the list. After the lock is released, a first-page remote result hands up to
 * three items to prefetchConversationDetails on the caller's scope.
 */
private suspend fun loadHistory(
    mutex: Mutex,
    scope: CoroutineScope,
    context: android.content.Context,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    items: MutableState<List<AiConversationHistoryItemResp>>,
    hasMoreState: MutableState<Boolean>,
    page: MutableState<Int>,
    listState: LazyListState,
    append: Boolean,
    fullLoad: Boolean,
) {
    // These are filled inside the lock but used only after it, so prefetching never holds the
    // mutex and never blocks the next load.
    var prefetchUid = ""
    var prefetchItems: List<AiConversationHistoryItemResp> = emptyList()
    mutex.withLock {
        try {
            // fullLoad sets the full-screen loading flag, a non-append load sets the refreshing
            // flag, and an append sets neither.
            if (fullLoad) isLoading.value = true else if (!append) isRefreshing.value = true

            val user = UserPrefs.loadUser(context)
            val uid = user?.id?.toString().orEmpty()
            // With no user id there is no history, so the list is cleared and paging stops; the
            // finally block still clears both flags.
            if (uid.isEmpty()) {
                items.value = emptyList()
                hasMoreState.value = false
                return@withLock
            }

            // An append with no more pages returns before any fetch.
            if (append && !hasMoreState.value) return@withLock

            // For example, appending after page 2 requests page 3, while any non-append load
            // restarts at page 1.
            val nextPage = if (append) page.value + 1 else 1
            if (!append) {
                val cached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.listCached(context, uid, page = 1, pageSize = 20)
                }
                // Cached rows appear at once and the refresh spinner stops, so the remote result
                // below replaces them without showing an empty list.
                if (cached.items.isNotEmpty()) {
                    items.value = cached.items
                    hasMoreState.value = !cached.last
                    page.value = 1
                    isRefreshing.value = false
                    VoiceRtcDiag.d("ConversationHistory", "show cache first count=${cached.items.size}")
                }
            }

            val result = withContext(Dispatchers.IO) {
                AiConversationHistoryRepository.listRemoteAndCache(
                    context = context,
                    uid = uid,
                    page = nextPage,
                    pageSize = 20,
                    forceRemote = !append,
                )
            }

            // An empty page also ends paging, even when the result is not marked last.
            hasMoreState.value = !result.last && result.items.isNotEmpty()
            page.value = nextPage
            // distinctBy keeps the first row for each historyItemKey, so rows that repeat across
            // pages appear only once.
            items.value = if (append) {
                (items.value + result.items).distinctBy { historyItemKey(it) }
            } else {
                result.items
            }
            if (!append) {
                // A failed scroll does not fail the load.
                runCatching { listState.scrollToItem(0) }
                if (!result.fromCache && result.items.isNotEmpty()) {
                    prefetchUid = uid
                    prefetchItems = result.items.take(3)
                }
            }
            VoiceRtcDiag.i(
                "ConversationHistory",
                "Loaded ${result.items.size} records, page=$nextPage, hasMore=${hasMoreState.value}, append=$append, fromCache=${result.fromCache}",
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine really ends, and checking the cause also
            // catches a wrapped cancellation.
            if (e is CancellationException || e.cause is CancellationException) {
                VoiceRtcDiag.d("ConversationHistory", "Load cancelled (left composition)")
                throw e
            }
            VoiceRtcDiag.e("ConversationHistory", "Load failed", e)
            // On failure, rows already shown, such as cached ones, stay visible; only an empty
            // non-append list gets its page reset.
            if (!append && items.value.isEmpty()) {
                items.value = emptyList()
                page.value = 1
            }
        } finally {
            isRefreshing.value = false
            isLoading.value = false
        }
    }
    // Only a non-append remote result with items reaches this launch.
    if (prefetchUid.isNotEmpty() && prefetchItems.isNotEmpty()) {
        scope.launch {
            prefetchConversationDetails(context, prefetchUid, prefetchItems)
        }
    }
}

/**
 * Visits the items in order on the IO dispatcher and skips blank session ids and details already
 * cached. A failed fetch is only logged, so one bad session does not stop the rest.
 */
private suspend fun prefetchConversationDetails(
    context: android.content.Context,
    uid: String,
    items: List<AiConversationHistoryItemResp>,
) {
    items.forEach { item ->
        val sid = item.sessionId?.trim().orEmpty()
        if (sid.isEmpty()) return@forEach
        withContext(Dispatchers.IO) {
            if (AiConversationHistoryRepository.getCachedDetail(uid, sid) != null) return@withContext
            runCatching {
                AiConversationHistoryRepository.getRemoteAndCacheDetail(
                    context = context,
                    uid = uid,
                    sessionId = sid,
                )
            }.onSuccess {
                VoiceRtcDiag.d("ConversationHistory", "prefetch ok sessionId=$sid")
            }.onFailure { error ->
                VoiceRtcDiag.d("ConversationHistory", "prefetch skip sessionId=$sid ${error.message}")
            }
        }
    }
}

/*
 * Shows a paged, pull-to-refreshable list of past conversations inside a glass surface, with an
 * edit mode for selecting and deleting several conversations at once. All list state (items, page,
 * hasMore, loading, refreshing) lives in this composable and is passed to the load, paging and
 * delete helpers, which share one coroutine scope and one mutex. The first load starts on entry,
 * further pages load as the list scrolls near its end, and pull-to-refresh reloads from page 1. In
 * edit mode the search button gives way to select-all and done buttons, and the settings button
 * gives way to a delete bar that opens a confirmation dialog.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ConversationHistoryScreen(
    navigationController: NavHostController,
    onOpenSpecificConversation: (String, String, Int, Long?) -> Unit,
    onOpenConversationSearch: () -> Unit,
    onOpenSettings: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // This scope is tied to this composition, so loads and deletes it starts are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the same lock reaches the initial load, paging, refresh and delete helpers
    // across recompositions.
    val mutex = remember { Mutex() }
    val focusManager = LocalFocusManager.current
    // Each history state starts from the given value: page 1, no items, and hasMore true so the
    // first scroll check may ask for more.
    val refreshing = historyRefreshingState(false)
    val items = historyItemsState(emptyList())
    val page = historyPageState(1)
    val hasMore = historyHasMoreState(true)
    val loading = remember { mutableStateOf(false) }
    val editMode = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The rotation is recomputed from whether the dialog is open and whether a delete is running.
    val spinnerRotation = historySpinnerRotation(showDeleteDialog.value, deleting.value)
    // Resets paging to page 1 and marks loading before the async load starts, so the paging
    // watcher sees a load in progress from the first frame.
    val startHistoryLoad = {
        setHistoryPage(page, 1)
        setLoading(loading, true)
        loadHistoryAsync(scope, mutex, context, refreshing, hasMore, items, loading, page, listState, initial = true)
    }
    // Keyed on Unit, so the first load runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        startHistoryLoad()
    }
    LaunchedEffect(showDeleteDialog.value) {
        if (showDeleteDialog.value) {
            // force = true clears focus even if the focused element would not give it up, so no
            // text field stays focused behind the dialog.
            focusManager.clearFocus(force = true)
        }
    }
    // Keying on hasMore.value restarts the watcher whenever more pages become available or run
    // out.
    LaunchedEffect(listState, hasMore.value) {
        // Emits the last visible index and the total item count each time layout changes;
        // collectLatest drops a pair still being handled when a newer one arrives.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount
        }.collectLatest { (lastVisible, total) ->
            maybeLoadMoreHistory(scope, mutex, context, hasMore, items, loading, page, listState, lastVisible, total)
        }
    }
    // Runs whenever the selection or the item list changes, checking the selection against the
    // items that pass isValidHistoryItem.
    LaunchedEffect(selected, items) {
        snapshotFlow { selected.value to items.value }
            .collectLatest { (sel, list) ->
                val curFiltered = historyItems(items).filter { isValidHistoryItem(it) }
                val validKeys = curFiltered.map { historyItemKey(it) }.toSet()
                // Only writes when some selected key is absent from the current valid keys; in
                // that case the selection is replaced by the whole valid key set.
                if (sel.any { it !in validKeys } && sel != validKeys) {
                    setSelectedKeys(selected, validKeys)
                }
            }
    }
    // Edit mode is passed as the dismissal block condition, and a dismissal leaves edit mode and
    // clears the selection.
    GlassSurface(backStack = navigationController.backStack, onDismissBlocked = { isEditMode(editMode) }, onDismiss = { exitEditMode(editMode, selected) }) { _ ->
        Box(modifier = Modifier.fillMaxWidth()) {
            // ====== Glass Surface Body ======
            LiquidGlassSurface {
                Column(
                    modifier = with(UiUtil) {
                        Modifier
                            .fillMaxHeight()
                            .windowInsetsPadding(WindowInsets.statusBars)
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .noRippleClick {}
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(Modifier.height(AppDimens.componentGap))

                    // ====== Title ======

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the title the space left after the buttons, so a long
                        // title is cut with an ellipsis instead of pushing them off screen.
                        Text(
                            text = stringResource(R.string.assistant_conversations),
                            modifier = Modifier
                                .weight(1f)
                                .padding(top = 2.dp, end = 8.dp),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        if (isEditMode(editMode)) {
                            // Only keys with text on both sides of the separator can be selected
                            val validKeys = historyItems(items).map { historyItemKey(it) }.filter {
                                // For example "abc|42" passes, while "|42", "abc|" and "abc" are
                                // dropped.
                                it.contains('|') && !it.startsWith('|') && !it.endsWith('|')
                            }
                            // Compares sizes only; with 3 valid keys and 3 selected the button
                            // reads cancel and clears the selection, otherwise it selects all 3.
                            // An empty list never counts as all selected.
                            val allSelected =
                                selectedKeys(selected).size == validKeys.size && validKeys.isNotEmpty()
                            Row(horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap), verticalAlignment = Alignment.CenterVertically) {
                                EditModeActionButton(
                                    text = stringResource(if (allSelected) R.string.common_cancel else R.string.common_all),
                                    backgroundColor = Color.White,
                                    contentColor = textPrimary,
                                    onClick = {
                                        setSelectedKeys(
                                            selected,
                                            if (allSelected) emptySet() else validKeys.toSet()
                                        )
                                    }
                                )
                                EditModeActionButton(
                                    text = stringResource(R.string.common_done),
                                    backgroundColor = editModeDoneBackground,
                                    contentColor = Color.White,
                                    onClick = { exitEditMode(editMode, selected) }
                                )
                            }
                        } else {
                            // The search helper also receives the edit mode and selection states
                            // along with the navigation controller and callback.
                            GlassCircleIconButton(
                                iconResId = R.drawable.search,
                                size = 40.dp,
                                iconTint = textPrimary,
                                onClick = { openHistorySearch(navigationController, onOpenConversationSearch, editMode, selected) }
                            )
                        }
                    }

                    Spacer(Modifier.height(AppDimens.componentGap))

                    // ====== Conversation List ======
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A refresh is ignored in edit mode. Otherwise it resets to page 1 like
                        // the first load, but with initial = false and useDelay = true.
                        PullToRefreshBox(
                            isRefreshing = isRefreshing(refreshing),
                            onRefresh = {
                                if (isEditMode(editMode)) return@PullToRefreshBox
                                setHistoryPage(page, 1)
                                setLoading(loading, true)
                                loadHistoryAsync(scope, mutex, context, refreshing, hasMore, items, loading, page, listState, initial = false, useDelay = true)
                            },
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The PullToRefreshBox scope is passed as the last argument so the
                            // content can use that box's modifiers.
                            historyPullToRefreshContent(listState, focusManager, onOpenSpecificConversation, onOpenConversationSearch, navigationController, hasMore, items, editMode, selected, loading, this)
                        }
                    }

                    // ====== Delete Mode Bottom Bar ======
                    if (isEditMode(editMode)) {
                        // The count shown is the raw selection size. Confirming in the dialog
                        // below uses the same mutex and paging state as loading, and the dialog
                        // cannot be dismissed while a delete is running.
                        EditModeSelectedDeleteBar(selected.value.size, { setDeleteDialogVisible(showDeleteDialog, true) })
                    } else {
                        // The settings button appears only when a callback is supplied and edit
                        // mode is off.
                        onOpenSettings?.let { openSettings ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4.dp, end = 16.dp, bottom = 8.dp),
                                contentAlignment = Alignment.CenterEnd
                            ) {
                                GlassCircleIconButton(
                                    iconResId = R.drawable.ic_settings,
                                    size = 40.dp,
                                    iconTint = textPrimary,
                                    highlighted = true,
                                    onClick = openSettings
                                )
                            }
                        }
                    }
                }
            }

            // ====== Delete Modal ======
            DeleteConversationDialog(
                visible = showDeleteDialog.value,
                deleting = deleting.value,
                spinnerRotation = spinnerRotation,
                onConfirm = { confirmDeleteSelectedConversations(showDeleteDialog, deleting, selected, scope, mutex, context, editMode, refreshing, hasMore, loading, page, listState, items) },
                onDismiss = { if (!deleting.value) setDeleteDialogVisible(showDeleteDialog, false) }
            )
        }
    }
}

/*
 * Renders the conversation history area and routes to its search screen. The content composable
 * picks one of three views from shared state holders: a centred spinner while the first page
 * loads, a centred placeholder when nothing was loaded, or a lazy list of history rows followed by
 * a footer spinner while a further page is being fetched. Row selection and edit mode live in the
 * state holders passed in, which every row receives and which the search navigation resets.
 */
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

/**
 * Thin accessors that read or write a single Compose state holder, so the search logic below reads
 * its inputs and writes its outputs only through these calls.
 */
private fun getSearchKeyword(state: MutableState<String>): String = state.value
private fun getRemoteHits(state: MutableState<List<AiConversationHistorySearchHitResp>>) = state.value

private fun getRemoteSearchLoading(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchLoadingMore(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchLoadingMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchError(state: MutableState<String?>) = state.value
private fun getRemoteSearchHasMore(state: MutableState<Boolean>) = state.value
private fun setRemoteSearchHasMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getRemoteSearchPage(state: MutableState<Int>) = state.value
private fun setRemoteSearchPage(state: MutableState<Int>, v: Int) { state.value = v }
private fun getSearchPending(state: MutableState<Boolean>) = state.value
private fun setSearchPending(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getSearchJob(state: MutableState<Job?>) = state.value

private fun openFromSearchHit(
    focusManager: FocusManager,
    navController: NavHostController,
    r: AiConversationHistorySearchHitResp
) {
    val st = r.sourceType.orEmpty()
    val cid = r.conversationId.orEmpty()
    // A hit without both a source type and a conversation id is ignored entirely: focus is not
    // cleared and no navigation happens.
    if (st.isBlank() || cid.isBlank()) return
    // A missing or whitespace-only chat type falls back on the source type. For example, chatType
    // null with sourceType "AI_Voice" gives "voice", and any other source type gives "text".
    val ct = r.chatType?.trim().orEmpty().ifEmpty {
        if (st.equals("ai_voice", ignoreCase = true)) "voice" else "text"
    }
    // Message ids of zero or below count as no anchor.
    val anchor = r.messageId?.takeIf { it > 0L }
    focusManager.clearFocus()
    val prev = navController.previousBackStackEntry
    val prevRoute = prev?.destination?.route.orEmpty()
    // Coming from the assistant: hand the session back through its saved state instead of opening a new screen.
    if (prevRoute.startsWith("intelligentAssistant")) {
        // The previous entry is non-null here, because its route was non-empty. An absent anchor
        // is stored as 0L, matching the filter above.
        prev?.savedStateHandle?.run {
            set("assistantResumeSessionId", cid)
            set("assistantResumeChatType", ct)
            set("assistantResumeSourceType", st)
            set("assistantResumeWithoutCreate", true)
            set("assistantResumeAnchorMessageId", anchor ?: 0L)
        }
        // Popping returns to the existing assistant screen, which receives the keys written just
        // above.
        navController.popBackStack()
    } else {
        // The anchor parameter is added to the route only when a positive message id exists.
        val anchorQ = if (anchor != null) "&anchorMessageId=$anchor" else ""
        // Each value is Uri-encoded so that characters such as '&' or spaces in an id cannot split
        // the route's query string.
        navController.navigate(
            "intelligentAssistant?autoStart=0&sessionId=${Uri.encode(cid)}" +
                "&chatType=${Uri.encode(ct)}&sourceType=${Uri.encode(st)}&resume=1$anchorQ"
        )
    }
}

/**
 * Runs one page of a remote search. With append false it replaces the current hits; with append
 * true it merges the requested page into the existing hits.
 */
private fun runRemoteSearch(
    context: Context,
    scope: CoroutineScope,
    searchKeywordState: MutableState<String>,
    remoteHitsState: MutableState<List<AiConversationHistorySearchHitResp>>,
    remoteSearchErrorState: MutableState<String?>,
    remoteSearchHasMoreState: MutableState<Boolean>,
    remoteSearchLoadingState: MutableState<Boolean>,
    remoteSearchLoadingMoreState: MutableState<Boolean>,
    searchPendingState: MutableState<Boolean>,
    searchJobState: MutableState<Job?>,
    remoteSearchPageState: MutableState<Int>,
    pageNumber: Int,
    append: Boolean,
) {
    // A blank keyword sends no request and resets hits, error, hasMore and both loading flags to
    // their idle values.
    val keyword = getSearchKeyword(searchKeywordState).trim()
    if (keyword.isEmpty()) {
        setRemoteHits(remoteHitsState, emptyList())
        setRemoteSearchError(remoteSearchErrorState, null)
        setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
        setSearchPending(searchPendingState, false)
        return
    }
    // Keywords longer than 100 code points are rejected before any request is made.
    if (keyword.codePointCount(0, keyword.length) > 100) {
        ToastUtils.showShort(context, R.string.ai_history_search_keyword_too_long)
        // When appending, the hits already shown are kept unchanged; otherwise they are cleared.
        // The error and hasMore values are left as they were.
        setRemoteHits(remoteHitsState, if (append) getRemoteHits(remoteHitsState) else emptyList())
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
        setSearchPending(searchPendingState, false)
        return
    }
    val prev = getSearchJob(searchJobState)
    // Any earlier search job is cancelled before the new one is launched, so at most one job
    // started here remains active.
    prev?.cancel()
    val job = scope.launch {
        // Only the flag that matches the kind of load is raised. A fresh search also clears the
        // pending marker once it actually starts.
        if (append) setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, true)
        else {
            setRemoteSearchLoading(remoteSearchLoadingState, true)
            setSearchPending(searchPendingState, false)
        }
        setRemoteSearchError(remoteSearchErrorState, null)
        // Any exception other than cancellation becomes a null outcome, which is handled below as
        // a generic failure.
        val outcome = runCatching {
            runAiConversationHistorySearch(ApiProvider.service, keyword, "ALL", pageNumber)
        }.getOrElse { e ->
            // Cancellation must propagate; any other failure counts as a failed search.
            if (e is CancellationException) throw e
            null
        }
        if (outcome == null) {
            if (!append) setRemoteHits(remoteHitsState, emptyList())
            setRemoteSearchError(remoteSearchErrorState, context.getString(R.string.ai_history_search_failed))
            setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        } else if (!outcome.succeeded) {
            // Error code 501 also shows a toast, and the error state is still set below.
            if (outcome.errorCode == 501) {
                ToastUtils.showShort(context, R.string.ai_history_search_bad_request)
            }
            if (!append) setRemoteHits(remoteHitsState, emptyList())
            // The server's message is preferred, with the generic failure text as the fallback.
            setRemoteSearchError(
                remoteSearchErrorState,
                outcome.errorMessage ?: context.getString(R.string.ai_history_search_failed)
            )
            setRemoteSearchHasMore(remoteSearchHasMoreState, false)
        } else {
            setRemoteHits(
                remoteHitsState,
                if (append) mergeAiHistorySearchHits(getRemoteHits(remoteHitsState), outcome.hits)
                else outcome.hits
            )
            // The page number and hasMore come from the response, so later loads continue from
            // what the server reported.
            setRemoteSearchPage(remoteSearchPageState, outcome.pageNumber)
            setRemoteSearchHasMore(remoteSearchHasMoreState, !outcome.last)
            setRemoteSearchError(remoteSearchErrorState, null)
        }
        // Both loading flags are cleared whatever the outcome. A cancelled job throws before it
        // reaches these lines, so the flags are left to the job that replaced it.
        setRemoteSearchLoading(remoteSearchLoadingState, false)
        setRemoteSearchLoadingMore(remoteSearchLoadingMoreState, false)
    }
    // The job is stored so that the next call can cancel it.
    setSearchJob(searchJobState, job)
}

/*
 * Renders the chat-history search body and a single history-list card. The search body writes
 * accepted keyword edits into the caller's keyword state and reads the hint and has-hits flags
 * from state the caller supplies. Only while a search is active does it show the hint and the hit
 * list, whose taps go through openFromSearchHit with the focus manager and nav controller.
 * HistoryCard picks a display title through a fallback chain and tints its background only when
 * selected in edit mode.
 */
/** 聊天记录搜索页正文：搜索框、提示文字与命中列表 */
@Composable
private fun searchScreenContent(
    context: Context,
    searchActive: Boolean,
    hits: List<AiHistorySearchHitGroup>,
    hitsLoading: Boolean,
    manager: FocusManager,
    controller: NavHostController,
    listState: LazyListState,
    keywordState: MutableState<String>,
    hintState: MutableState<String?>,
    hitsState: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The column fills the scaffold's padded area so the weighted list or placeholder below can
    // take the remaining height.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(pageContentTopSpacing))
        val keyword = keywordState.value
        // Length is measured in code points, so a character stored as a surrogate pair counts
        // once. For example, 100 emoji of two chars each (200 chars) are accepted, while 101 code
        // points are rejected and the field keeps its previous value.
        SearchBar(
            value = keyword,
            onValueChange = { newVal ->
                // 关键字超过 100 个字符时只提示，不更新输入
                if (newVal.codePointCount(0, newVal.length) > 100) {
                    ToastUtils.showShort(context, R.string.ai_history_search_keyword_too_long)
                } else {
                    keywordState.value = newVal
                }
            },
            placeholder = stringResource(R.string.ai_history_search_placeholder),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding)
        )
        val hint = hintState.value
        // A blank or null hint is never shown, and any hint is hidden when search is inactive.
        if (!hint.isNullOrBlank() && searchActive) {
            Text(
                text = hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = textSecondary,
                fontSize = 13.sp
            )
        }
        // The gap is tighter during search so the hint and results sit close to the search bar.
        Spacer(modifier = Modifier.height(if (searchActive) 4.dp else 12.dp))

        if (searchActive) {
            val hasHits = hitsState.value
            // Tapping a group opens its first hit; an empty group does nothing because firstOrNull
            // yields null.
            AiHistorySearchHitsList(
                hits = hits,
                hitsLoading = hitsLoading,
                hasHits = hasHits,
                onHitClick = { hit -> openFromSearchHit(manager, controller, hit) },
                onGroupClick = { group ->
                    group.hits.firstOrNull()?.let { first ->
                        openFromSearchHit(manager, controller, first)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                listState = listState
            )
        } else {
            // The empty weighted box keeps the column's layout the same height when no search is
            // running.
            Box(modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** 单条历史会话列表卡片 */
@Composable
internal fun HistoryCard(
    rec: AiConversationHistoryItemResp,
    editMode: Boolean,
    isSelected: Boolean,
    onClick: (String) -> Unit,
    onLongClick: () -> Unit
) {
    val untitled = stringResource(R.string.assistant_conversation_untitled)
    // The title falls back from the trimmed title to the trimmed summary, then the formatted start
    // time (or last-message time), then the untitled string. For example, a title of spaces and a
    // null summary yield the formatted time. The untitled string is a key, so a locale change
    // recomputes the title.
    val displayTitle = remember(rec.title, rec.summary, rec.startedAt, rec.lastMessageAt, untitled) {
        rec.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: rec.summary?.trim()?.takeIf { it.isNotEmpty() }
            ?: formatConversationListTimeFromIso(rec.startedAt ?: rec.lastMessageAt)
            ?: untitled
    }
    // This is an empty string when both timestamps are null or the formatter returns null.
    val timeText = remember(rec.startedAt, rec.lastMessageAt) {
        formatConversationListTimeFromIso(rec.startedAt ?: rec.lastMessageAt).orEmpty()
    }
    // The selected highlight applies only in edit mode; otherwise the card uses the normal
    // background.
    val cardBg = if (editMode && isSelected) selectedBackground else cardBackground
    // The click passes the resolved title, so the handler receives the same text the card shows.
    AppCard(
        modifier = UiUtil.noRippleCombinedClick(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onClick(displayTitle) },
            onLongClick = onLongClick
        ),
        backgroundColor = cardBg
    ) {
        // The time text is passed through the summary parameter.
        HistoryCardContent(
            editMode = editMode,
            isSelected = isSelected,
            title = displayTitle,
            summary = timeText,
            scope = this
        )
    }
}
