/*
 * The recordings of one folder, route folderRecordings/{folder}/{translationFolderId}. A
 * translationFolderId of -1 shows the recording folder [folder] through FolderRecordingsViewModel;
 * any other id shows that translation folder through TranslationFolderRecordingsViewModel. Both
 * pages have a search bar with content-search tabs, the list (or the search hits), long-press
 * selection with a toolbar (delete, move, rename; share for recordings) and a move sheet. The
 * list bodies, rows, toolbar, rename dialog and move sheets are the pieces in this package.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel
import com.example.dymestyandroid.utils.UserDataUtils
import kotlinx.coroutines.launch

/**
 * Shows one of two pages depending on translationFolderId. -1L is both the default and the marker
 * for a recording folder, so any other value goes to the translation page, including 0 or other
 * negative ids.
 */
@Composable
fun FolderRecordingsScreen(navController: NavHostController, folder: String, translationFolderId: Long = -1L) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // A guarded navigation (to this page or on to a detail page) holds the guard until this page
    // is resumed again.
    DisposableEffect(lifecycleOwner) {
        // The observer calls RecordingsNavGuard.leave() on every ON_RESUME, not only on the return
        // from a detail page. A lifecycle observer added to an owner that is already resumed is
        // brought up to the current state, so the first display of this page also runs leave().
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) RecordingsNavGuard.leave()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The object returned here is the result of the DisposableEffect. Because the effect is
        // keyed on lifecycleOwner, a new owner disposes it and registers a fresh observer.
        FolderRecordingsLifecycleDisposable(lifecycleOwner, observer)
    }
    // The choice is made on each recomposition, so the two pages never share state. Each page
    // remembers its own view model, selection and dialog flags.
    if (translationFolderId == -1L) {
        RecordingFolderPage(navController, folder)
    } else {
        TranslationFolderPage(navController, folder, translationFolderId)
    }
}

/** Title of a folder page: the Default folder shows its localized name. */
@Composable
private fun folderTitle(folder: String): String =
    if (folder.equals("Default", ignoreCase = true)) stringResource(R.string.file_default) else folder

/**
 * All page state is held in plain remember slots. Selection, dialogs, the query and the chosen
 * search type exist only while this composition does. None of them is saved with rememberSaveable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecordingFolderPage(navController: NavHostController, folderName: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the second value of the remembered user is used. Every loading and searching effect
    // below checks uid > 0, so nothing is fetched until a positive id arrives.
    val (_, uid) = UserDataUtils.rememberUser(context)
    // The view model and repository are built directly and keyed on context. A different context
    // builds new instances and drops the loaded state.
    val vm = remember(context) { FolderRecordingsViewModel(context.applicationContext) }
    val repo = remember(context) { RecordingRepository(context.applicationContext) }
    val state by vm.uiState.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    val selectionMode = remember { mutableStateOf(false) }
    // Selection holds recording ids. The toolbar, delete, move and rename flows all read and clear
    // this same set.
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val renameTarget = remember { mutableStateOf<RecordingEntity?>(null) }
    val renameText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showMoveSheet = remember { mutableStateOf(false) }
    val showFolderInput = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<String?>(null) }
    val showWeakNetworkAlert = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // "ALL" is the starting content-search type for the tabs. This page keeps the type locally,
    // while the translation page keeps it in its view model.
    val remoteSearchType = remember { mutableStateOf("ALL") }
    // searchPending lets the hits list show loading between a query change and the moment the view
    // model reports remoteSearchLoading.
    val searchPending = remember { mutableStateOf(false) }
    val searchTypeEffectReady = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // This effect reloads when the user id or the folder changes. syncCloudFirst = true is passed
    // on every such load, not only on the first one.
    LaunchedEffect(uid, folderName) {
        if (uid > 0) vm.loadRecordings(uid, folderName, syncCloudFirst = true)
    }
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so a single collection runs for as long as the page is
        // composed. The collector can raise showWeakNetworkAlert, which drives the dialog at the
        // end of this page.
        vm.effects.collect(FolderRecordingsEffectCollector(context, navController, showWeakNetworkAlert))
    }
    // A change of the query or the uid cancels the previous run of the helper. Only the latest
    // query's run continues past any point where it suspends.
    LaunchedEffect(searchQuery.value, uid) {
        if (uid > 0) folderRecordingsSearchQueryEffect(vm, uid, folderName, searchQuery, remoteSearchType, searchPending)
    }
    LaunchedEffect(remoteSearchType.value) {
        // This effect also runs while searchTypeEffectReady is still false, even with no positive
        // uid yet. After that flag turns true, tab changes only reach the helper once uid > 0.
        if (uid > 0 || !searchTypeEffectReady.value) folderRecordingsSearchTypeEffect(vm, uid, folderName, searchTypeEffectReady, remoteSearchType, searchQuery, searchPending)
    }
    LaunchedEffect(state.remoteSearchLoading) {
        // searchPending is cleared whenever remoteSearchLoading is false, including the first
        // composition. For example, if loading goes true and then false, pending drops at the
        // false step, so the hits list stops showing loading.
        if (!state.remoteSearchLoading) searchPending.value = false
    }
    LaunchedEffect(showMoveSheet.value) {
        // Folders load each time the sheet opens; closing it restarts the effect but does nothing.
        // They also load only for a positive uid.
        if (showMoveSheet.value && uid > 0) vm.loadFolders(uid, folderName)
    }

    // The query is trimmed only for this test. A query of spaces counts as no search, while the
    // effects still receive the untrimmed text.
    val inRemoteSearch = searchQuery.value.trim().isNotEmpty()
    PageScaffold(
        title = folderTitle(folderName),
        onBack = { navController.popBackStack() },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            SearchBar(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it.take(128) },
                placeholder = stringResource(R.string.file_search_recordings),
                modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
            )
            if (inRemoteSearch) {
                // The tabs are shown only during a search. remoteSearchType is not reset when the
                // query is cleared, so the old tab is still selected at the next search.
                ContentSearchTypeTabRow(
                    tabs = recordingHistorySearchTabs(),
                    selectedType = remoteSearchType.value,
                    onSelect = { remoteSearchType.value = it },
                )
            }
            // The toolbar is hidden during a search, but selectionMode and selected are kept. The
            // toolbar comes back with the same selection when the query is cleared.
            if (selectionMode.value && !inRemoteSearch) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ListTools receives the same state holders that the rename dialog, delete
                    // confirmation and move sheet below read. Those surfaces open only through
                    // changes to these flags.
                    ListTools(
                        state.items, context, scope, vm, uid, folderName, selected, renameTarget,
                        renameText, showRenameDialog, snackbar, showDeleteConfirm, showMoveSheet,
                    )
                }
            }
            // The same list is passed as both items and displayItems. hitsListLoading is true
            // while either the view model is searching or a search is still pending locally.
            with(
                FolderRecordingsListPageContent(
                    loading = state.loading,
                    inRemoteSearch = inRemoteSearch,
                    remoteHits = state.remoteHits,
                    hitsListLoading = state.remoteSearchLoading || searchPending.value,
                    titleOnlyRecording = false,
                    scope = scope,
                    items = state.items,
                    uid = uid,
                    repo = repo,
                    ctx = context,
                    navController = navController,
                    displayItems = state.items,
                    listState = listState,
                    downloadProgressById = state.downloadProgress,
                    selected = selected,
                    selectionMode = selectionMode,
                )
            ) { Content() }
        }
    }

    // The dialog is composed only while the flag is true. The lambda lets the shared rename
    // content call this page's view model with the target t and new name n.
    if (showRenameDialog.value) {
        Dialog(onDismissRequest = { showRenameDialog.value = false }) {
            RenameDialogContent(
                renameText, context, scope, { t, n -> vm.renameRecording(uid, folderName, t, n) },
                showRenameDialog, renameTarget, selectionMode, selected,
            )()
        }
    }

    // Hiding the dialog comes before the delete is launched. The delete runs in the composition
    // scope, so it is cancelled if the page leaves composition first.
    ConfirmDialog(
        visible = showDeleteConfirm.value,
        message = stringResource(R.string.file_delete_confirm),
        confirmText = stringResource(R.string.common_delete),
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = { showDeleteConfirm.value = false },
        onConfirm = {
            showDeleteConfirm.value = false
            scope.launch { deleteFolderRecordings(vm, uid, folderName, selected, selectionMode) }
        },
    )

    // The sheet receives state.folders as loaded by the effect above. picked holds a folder name
    // for this page, while the translation page holds a name-and-id pair.
    if (showMoveSheet.value) {
        ModalBottomSheet(onDismissRequest = { showMoveSheet.value = false }) {
            with(
                FolderRecordingsBottomSheetContent(
                    state.folders, picked, scope, vm, uid, folderName, showFolderInput, context,
                    showMoveSheet, selected, selectionMode,
                )
            ) { Content() }
        }
    }

    // Both buttons only hide the alert; neither retries the request.
    ConfirmDialog(
        visible = showWeakNetworkAlert.value,
        message = stringResource(R.string.common_request_failed),
        confirmText = stringResource(R.string.common_confirm),
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = { showWeakNetworkAlert.value = false },
        onConfirm = { showWeakNetworkAlert.value = false },
    )
}

/**
 * This page has no user id check. Loading, search and paging go through
 * TranslationFolderRecordingsViewModel by folder id, and the search type lives in its state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TranslationFolderPage(navController: NavHostController, folderName: String, translationFolderId: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm = remember(context) { TranslationFolderRecordingsViewModel(context.applicationContext) }
    val state by vm.uiState.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val selectionMode = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showMoveSheet = remember { mutableStateOf(false) }
    val showFolderInput = remember { mutableStateOf(false) }
    // A move target here is a folder name with a nullable id, unlike the plain name on the
    // recording page.
    val picked = remember { mutableStateOf<Pair<String, Long?>?>(null) }
    val renameTarget = remember { mutableStateOf<TranslationHistoryItemDto?>(null) }
    val renameText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // The first page is loaded again whenever the folder id changes.
    LaunchedEffect(translationFolderId) { vm.loadInitial(translationFolderId) }
    LaunchedEffect(Unit) { collectTranslationEffects(vm, snackbar) }
    // Each change first updates the view model, then waits 200 ms for a non-blank query and
    // searches. For example, typing "ab" quickly cancels the run for "a" during its delay, so only
    // "ab" is searched. A blank query searches at once.
    LaunchedEffect(searchQuery.value, state.remoteSearchType) {
        vm.onSearchQueryChanged(searchQuery.value)
        if (searchQuery.value.isNotBlank()) kotlinx.coroutines.delay(200)
        vm.searchRemote(translationFolderId)
    }
    LaunchedEffect(showMoveSheet.value) {
        if (showMoveSheet.value) vm.loadMoveTargets(translationFolderId)
    }
    val inRemoteSearch = searchQuery.value.trim().isNotEmpty()
    // The next page loads once the last rows come into view.
    LaunchedEffect(inRemoteSearch, state.hasMore, state.loadingMore, state.loading) {
        // The effect restarts whenever search mode, hasMore, loadingMore or loading changes, so
        // the end-of-list check always sees current values.
        observeListEnd(inRemoteSearch, listState, state.hasMore, state.loadingMore, state.loading, vm, translationFolderId)
    }
    PageScaffold(
        title = folderTitle(folderName),
        onBack = { navController.popBackStack() },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            SearchBar(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it.take(128) },
                placeholder = stringResource(R.string.translation_search_placeholder),
                modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
            )
            if (inRemoteSearch) {
                // A tab change goes to the view model. The new state.remoteSearchType restarts the
                // effect above, which runs the search again.
                ContentSearchTypeTabRow(
                    tabs = translationHistorySearchTabs(),
                    selectedType = state.remoteSearchType,
                    onSelect = { vm.onSearchTypeChanged(it) },
                )
            }
            if (selectionMode.value && !inRemoteSearch) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = pageContentHorizontalPadding),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Edit is enabled only with exactly one selected item. The target is looked up
                    // in state.items, and its file name is shown with the suffix stripped.
                    ToolIcon(selected.value.size == 1, R.drawable.ic_bo_edit, "Edit") {
                        renameTarget.value = state.items.firstOrNull { it.id in selected.value }
                        renameText.value = stripFileSuffixForDisplay(renameTarget.value?.fileName)
                        showRenameDialog.value = true
                    }
                    ToolIcon(selected.value.isNotEmpty(), R.drawable.ic_bo_delete, "Delete") { showDeleteConfirm.value = true }
                    ToolIcon(selected.value.isNotEmpty(), R.drawable.ic_bo_move, "Move") { showMoveSheet.value = true }
                }
            }
            // Unlike the recording page, hitsListLoading here comes only from the view model,
            // because this page has no local pending flag.
            FolderRecordingsListContent(
                loading = state.loading,
                inRemoteSearch = inRemoteSearch,
                remoteHits = state.remoteHits,
                hitsListLoading = state.remoteSearchLoading,
                vm = vm,
                context = context,
                navController = navController,
                items = state.items,
                displayItems = state.items,
                listState = listState,
                hasMore = state.hasMore,
                loadingMore = state.loadingMore,
                selected = selected,
                selectionMode = selectionMode,
            )
        }
    }

    if (showRenameDialog.value) {
        Dialog(onDismissRequest = { showRenameDialog.value = false }) {
            RenameDialogContent(
                renameText, context, scope, { t, n -> vm.renameHistory(translationFolderId, t, n) },
                showRenameDialog, renameTarget, selectionMode, selected,
            )()
        }
    }

    // The delete is called directly and the selection is cleared right away, without waiting for
    // the delete to finish.
    ConfirmDialog(
        visible = showDeleteConfirm.value,
        message = stringResource(R.string.file_delete_confirm),
        confirmText = stringResource(R.string.common_delete),
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = { showDeleteConfirm.value = false },
        onConfirm = {
            showDeleteConfirm.value = false
            vm.deleteHistories(translationFolderId, selected.value)
            selected.value = emptySet()
            selectionMode.value = false
        },
    )

    if (showMoveSheet.value) {
        ModalBottomSheet(onDismissRequest = { showMoveSheet.value = false }) {
            with(
                TranslationMoveSheetContent(
                    translationMoveRows = state.moveTargets.map { it.first to it.second },
                    translationMoveTargetsLoading = state.moveTargetsLoading,
                    picked = picked,
                    vm = vm,
                    translationFolderId = translationFolderId,
                    showTranslationFolderInput = showFolderInput,
                    ctx = context,
                    showTranslationMoveSheet = showMoveSheet,
                    selected = selected,
                    selectionMode = selectionMode,
                )
            ) { Content() }
        }
    }
}

/** Deletes the selected recordings of the folder, then leaves selection mode. */
internal suspend fun doDelete(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    selected: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
) {
    // The selection is cleared only after the delete call returns.
    vm.deleteRecordings(uid, folderName, selected.value)
    selected.value = emptySet()
    selectionMode.value = false
}

/** Moves the selected recordings to [target], then leaves selection mode. */
internal suspend fun doMove(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    selected: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
    target: String,
) {
    // Picking the current folder skips the move call. The selection is still cleared and selection
    // mode ends.
    if (target != folderName) vm.moveRecordings(uid, folderName, target, selected.value)
    selected.value = emptySet()
    selectionMode.value = false
}

/** Renames the rename target to the typed text, then clears the target and the selection. */
internal suspend fun doRename(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    renameTarget: MutableState<RecordingEntity?>,
    renameText: MutableState<String>,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) {
    // The typed name is trimmed before use, so a name of only spaces is passed as an empty string.
    // With no target, nothing is renamed, but the state is still reset.
    renameTarget.value?.let { vm.renameRecording(uid, folderName, it, renameText.value.trim()) }
    renameTarget.value = null
    selectionMode.value = false
    selected.value = emptySet()
}
