/*
 * Shows a paged, pull-to-refreshable list of past conversations inside a glass surface, with an
 * edit mode for selecting and deleting several conversations at once. All list state (items, page,
 * hasMore, loading, refreshing) lives in this composable and is passed to the load, paging and
 * delete helpers, which share one coroutine scope and one mutex. The first load starts on entry,
 * further pages load as the list scrolls near its end, and pull-to-refresh reloads from page 1. In
 * edit mode the search button gives way to select-all and done buttons, and the settings button
 * gives way to a delete bar that opens a confirmation dialog.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex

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
                // that case the keys that are no longer valid are dropped from the selection.
                if (sel.any { it !in validKeys } && sel != validKeys) {
                    setSelectedKeys(selected, sel.intersect(validKeys))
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
                                    containerColor = Color.White,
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
                                    containerColor = editModeDoneBackground,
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
