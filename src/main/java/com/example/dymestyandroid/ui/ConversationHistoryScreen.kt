/*
 * Shows a side panel of past AI conversations and reports over a dimmed backdrop, with paged
 * loading, a multi-select edit mode and confirmed deletion. All screen state lives in remembered
 * holders that are passed by reference into loadHistory and deleteConversations, together with one
 * shared Mutex and the list state. The first page loads on entry, and later pages load when
 * scrolling reaches the last row. Rows and selections are identified by historyItemKey. Confirming
 * the dialog hands the selected keys to deleteConversations and then leaves edit mode.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import com.example.dymestyandroid.ui.theme.BorderPrimary
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.BackgroundSecondary
import androidx.compose.ui.graphics.Color
import android.content.Context
import android.net.Uri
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.selectedBackground
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
internal fun historyItemKey(item: AiConversationHistoryItemResp): String {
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
    onOpenConversation: ((conversationId: String, sourceType: String, chatType: String, anchorMessageId: Long?) -> Unit)? = null,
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
                    mutex = loadMutex,
                    listState = listState,
                    records = conversations,
                    isRefreshing = isRefreshing,
                    isLoading = isInitialLoading,
                    keys = keysToDelete,
                    hasMore = hasMoreContent,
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
                    .background(Color.Black.copy(alpha = 0.3f))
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
                    .background(BackgroundSecondary)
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
                            color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f)
                        )
                        // The edit entry button appears only when there is at least one
                        // conversation. While editing, it is replaced by a cancel button.
                        if (editing.value) {
                            TextButton(onClick = { exitEditMode(editing, selectedKeys) }) {
                                Text(stringResource(R.string.ai_session_edit_cancel), color = PrimaryBlue, fontSize = 14.sp)
                            }
                        } else if (conversations.value.isNotEmpty()) {
                            IconButton(onClick = { editing.value = true }, modifier = Modifier.size(36.dp)) {
                                Icon(Icons.Default.EditNote, stringResource(R.string.ai_session_edit), tint = TextPrimary, modifier = Modifier.size(22.dp))
                            }
                        }
                        // The search entry leaves edit mode, opens the search page, then lets the
                        // host close its sheet (a null callback, as on the history route, does nothing).
                        IconButton(onClick = { exitEditMode(editing, selectedKeys); navController.navigate("conversationHistory/search"); onDismissRequest?.invoke() }, modifier = Modifier.size(36.dp)) {
                            Icon(painterResource(R.drawable.search), stringResource(R.string.common_search), tint = TextPrimary, modifier = Modifier.size(22.dp))
                        }
                        // The settings entry the assistant page passes (its chat settings page).
                        if (!editing.value && onOpenSettings != null) {
                            IconButton(onClick = onOpenSettings, modifier = Modifier.size(36.dp)) {
                                Icon(painterResource(R.drawable.ic_setting), stringResource(R.string.content_desc_settings), tint = Color.Unspecified, modifier = Modifier.size(24.dp))
                            }
                        }
                    }

                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Rows are the raw list with repeated keys dropped, since
                        // LazyColumn rejects duplicate keys. The paging check above still counts
                        // the raw list.
                        items(items = conversations.value.distinctBy { historyItemKey(it) }, key = { historyItemKey(it) }) { item ->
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
                                    val canSelect = item.conversationId != LOCAL_CONVERSATION_ID
                                    SelectionIndicator(
                                        selected = isSelected,
                                        modifier = Modifier.padding(end = 10.dp),
                                        size = 22.dp,
                                        enabled = canSelect,
                                        selectedColor = PrimaryBlue,
                                        unselectedColor = TextSecondary.copy(alpha = 0.35f),
                                        borderColor = BorderPrimary,
                                        disabledColor = BorderPrimary.copy(alpha = 0.2f),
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
                                    isLocal = item.conversationId == LOCAL_CONVERSATION_ID,
                                    modifier = Modifier.weight(1f),
                                    backgroundColor = if (isSelected) PrimaryBlue.copy(alpha = 0.12f) else BackgroundSecondary,
                                    horizontalPadding = 16.dp,
                                    verticalPadding = 14.dp,
                                    textColor = if (isSelected) PrimaryBlue else TextPrimary,
                                    textFontSize = 15.sp,
                                    textMaxLines = 2,
                                    textFontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                                    borderColor = if (isSelected) PrimaryBlue.copy(alpha = 0.3f) else null,
                                    paddingValues = PaddingValues(horizontal = 1.dp, vertical = 1.dp),
                                    onClick = {
                                        if (editing.value) {
                                            // In edit mode, tapping a row toggles it the same way
                                            // as the indicator, and the same local-entry guard
                                            // applies.
                                            if (item.conversationId != LOCAL_CONVERSATION_ID) {
                                                selectedKeys.value = selectedKeys.value.toMutableSet().apply {
                                                    if (isSelected) remove(selKey) else add(selKey)
                                                }
                                            }
                                        } else {
                                            // A null or blank id makes the tap do nothing, because
                                            // no route or callback can be built without one.
                                            val conversationId = item.conversationId
                                            if (!conversationId.isNullOrBlank()) {
                                                // The callback takes openConversation's order
                                                // (conversationId, sourceType, chatType, anchor); a
                                                // row opens at its latest page, so no anchor.
                                                // When onOpenConversation is set, invoke returns
                                                // Unit, which is non-null, so the ?: navigation runs
                                                // only when the callback is absent.
                                                if (item.sourceType == "report") {
                                                    onOpenConversation?.invoke(conversationId, "report", item.chatType.orEmpty(), null)
                                                        ?: navController.navigate(conversationDetailRoute("report", conversationId, item.title.orEmpty()))
                                                } else {
                                                    onOpenConversation?.invoke(conversationId, item.sourceType ?: "chat", item.chatType.orEmpty(), null)
                                                        ?: navController.navigate(conversationDetailRoute(item.sourceType ?: "chat", conversationId, item.title.orEmpty()))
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
                                color = PrimaryBlue,
                                strokeWidth = 3.dp
                            )
                        }
                        // In edit mode the delete bar asks to confirm deleting the selection.
                        if (editing.value) {
                            EditModeSelectedDeleteBar(
                                selectedCount = selectedKeys.value.size,
                                onDeleteClick = { pendingDeleteConfirm.value = true }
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
internal fun readConversations(state: androidx.compose.runtime.MutableState<List<AiConversationHistoryItemResp>>): List<AiConversationHistoryItemResp> = state.value

internal fun readIsLoading(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeIsLoading(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readIsMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun readIsSearching(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeIsSearching(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPage(state: androidx.compose.runtime.MutableState<Int>): Int = state.value

internal fun writePage(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readIsEditing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeIsEditing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal fun readSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>): Set<String> = state.value

internal fun readShowSheet(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeShowSheet(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears the flag and the selection together, so the next edit session never starts with ids left
 * over from the previous one.
 */
internal fun exitEditMode(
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

internal fun dismissSideSheet(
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

internal suspend fun prefetchConversationDetails(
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
internal suspend fun loadHistory(
    mutex: Mutex,
    scope: CoroutineScope,
    context: android.content.Context,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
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
                    AiConversationHistoryRepository.listCached(context, uid, pageNum = 1, pageSize = 20)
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
                    userId = uid,
                    pageNum = nextPage,
                    pageSize = 20,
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
 * Thin accessors that read or write a single Compose state holder, so the search logic below reads
 * its inputs and writes its outputs only through these calls.
 */
internal fun getSearchKeyword(state: MutableState<String>): String = state.value
internal fun getRemoteHits(state: MutableState<List<AiConversationHistorySearchHitResp>>) = state.value

internal fun getRemoteSearchLoading(state: MutableState<Boolean>) = state.value
internal fun setRemoteSearchLoading(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getRemoteSearchLoadingMore(state: MutableState<Boolean>) = state.value
internal fun setRemoteSearchLoadingMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getRemoteSearchError(state: MutableState<String?>) = state.value
internal fun getRemoteSearchHasMore(state: MutableState<Boolean>) = state.value
internal fun setRemoteSearchHasMore(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getRemoteSearchPage(state: MutableState<Int>) = state.value
internal fun setRemoteSearchPage(state: MutableState<Int>, v: Int) { state.value = v }
internal fun getSearchPending(state: MutableState<Boolean>) = state.value
internal fun setSearchPending(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun getSearchJob(state: MutableState<Job?>) = state.value
internal fun setSearchJob(state: MutableState<Job?>, v: Job?) { state.value = v }
internal fun setRemoteHits(state: MutableState<List<AiConversationHistorySearchHitResp>>, v: List<AiConversationHistorySearchHitResp>) { state.value = v }
internal fun setRemoteSearchError(state: MutableState<String?>, v: String?) { state.value = v }

internal fun openFromSearchHit(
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
internal fun runRemoteSearch(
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
internal fun searchScreenContent(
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
                groups = hits,
                loading = hitsLoading,
                loadingMore = hasHits,
                onHitClick = { hit -> openFromSearchHit(manager, controller, hit) },
                onGroupTitleClick = { group ->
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
            ?: (rec.startedAt ?: rec.lastMessageAt)?.let { formatConversationListTimeFromIso(it) }
            ?: untitled
    }
    // This is an empty string when both timestamps are null or the formatter returns null.
    val timeText = remember(rec.startedAt, rec.lastMessageAt) {
        (rec.startedAt ?: rec.lastMessageAt)?.let { formatConversationListTimeFromIso(it) }.orEmpty()
    }
    // The selected highlight applies only in edit mode; otherwise the card uses the normal
    // background.
    val cardBg = if (editMode && isSelected) selectedBackground else cardBackground
    // The click passes the resolved title, so the handler receives the same text the card shows.
    AppCard(
        modifier = with(UiUtil) {
            Modifier.fillMaxWidth().noRippleCombinedClick(
                onClick = { onClick(displayTitle) },
                onLongClick = onLongClick
            )
        },
        containerColor = cardBg
    ) {
        // The time text is passed through the subtitle parameter.
        HistoryCardContent(
            showCheck = editMode,
            checked = isSelected,
            title = displayTitle,
            subtitle = timeText
        )
    }
}

/**
 * The conversation history screens have no local-only entry in this version, so no row carries
 * this id; the guard in the list stays for rows that do.
 */
private const val LOCAL_CONVERSATION_ID = "local"

/** The registered detail route: conversationDetail/{conversationId}?sourceType=&tittle=. */
internal fun conversationDetailRoute(sourceType: String, conversationId: String, title: String): String =
    "conversationDetail/${Uri.encode(conversationId)}?sourceType=${Uri.encode(sourceType)}&tittle=${Uri.encode(title)}"

/** The round check of a history row in edit mode; a disabled one cannot be toggled. */
@Composable
private fun SelectionIndicator(
    selected: Boolean,
    modifier: Modifier,
    size: Dp,
    enabled: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    borderColor: Color,
    disabledColor: Color,
    onClick: () -> Unit,
) {
    val fill = when {
        !enabled -> disabledColor
        selected -> selectedColor
        else -> Color.Transparent
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .border(1.dp, if (selected) selectedColor else borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(Icons.Default.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(size * 0.7f))
        } else if (enabled) {
            Box(Modifier.size(size * 0.4f).clip(CircleShape).background(unselectedColor))
        }
    }
}

/** One history row: the title in a rounded, optionally bordered box that reacts to taps. */
@Composable
private fun ChatInputRow(
    text: String,
    isLocal: Boolean,
    modifier: Modifier,
    backgroundColor: Color,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    textColor: Color,
    textFontSize: TextUnit,
    textMaxLines: Int,
    textFontWeight: FontWeight,
    borderColor: Color?,
    paddingValues: PaddingValues,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .padding(paddingValues)
            .clip(shape)
            .background(backgroundColor)
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
    ) {
        Text(
            text = text,
            color = if (isLocal) textColor.copy(alpha = 0.6f) else textColor,
            fontSize = textFontSize,
            maxLines = textMaxLines,
            fontWeight = textFontWeight,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
