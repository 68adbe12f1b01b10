/*
 * Renders the recordings screen, with a two-label tab header, a floating search header and,
 * beneath it, either search results or the folder list for the selected tab, plus the create,
 * rename, delete and info dialogs. Folder data, loading flags and search results come from
 * RecordTabViewModel's uiState and flows. Folder mutations go back through the view model's
 * createFolder, renameFolder and deleteFolder. Local remembered state holds the dialog visibility,
 * the folder targeted by a rename or delete, measured layout sizes and per-folder count maps. The
 * count maps are handed to the list items and pruned or cleared here. A tab click calls
 * onTabSelected, and the view model's new selectedTab then moves the animated underline and
 * switches the list.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassConfirmDialog
import com.example.dymestyandroid.ui.components.common.GlassEditNameDialog
import com.example.dymestyandroid.ui.components.common.LocalLayerBackdrop
import com.example.dymestyandroid.ui.components.common.PageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.Color7B7B7B
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Entry composable for the tab. It reads everything from the view model each recomposition and
 * keeps only UI-local state itself, so the dialogs and measured sizes reset if this composable
 * leaves composition.
 */
@Composable
fun RecordingTab(
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model survives recomposition and configuration changes.
    val model: RecordTabViewModel = viewModel()
    // All the derived vals below are read from this one uiState value during composition.
    val state = model.uiState
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Read on every recomposition and passed to the create, rename and delete calls so the view
    // model knows the acting user.
    val user = UserPrefs.getUser(context)
    // Keyed on context so the repository lookup runs once per context instead of on every
    // recomposition.
    val repository = remember(context) { RecordingRepository.getInstance(context) }

    // The dialog flags and their paired target fields are set together when a dialog opens and
    // reset together on confirm or dismiss, so a reopened dialog never shows a previous target.
    var showNewFolderDialog by remember { mutableStateOf(false) }
    var newFolderName by remember { mutableStateOf("") }
    var searchQuery by remember { mutableStateOf("") }
    var isSearchFocused by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Any non-null value shows the single-button info dialog at the bottom of the tree, and the
    // dialog clears it back to null.
    var infoMessage by remember { mutableStateOf<String?>(null) }
    var renameInput by remember { mutableStateOf("") }
    var renameFolderOriginalName by remember { mutableStateOf("") }
    var deleteFolderName by remember { mutableStateOf("") }
    // Rename and delete targets are Long ids, and the same fields are used for recording folders
    // (uid) and history folders (id).
    var renameFolderId by remember { mutableStateOf<Long?>(null) }
    var deleteFolderId by remember { mutableStateOf<Long?>(null) }

    val activeTabRecord: TabRecord = state.selectedTab
    val tabs = listOf(R.string.file_recording, R.string.file_history)
    val translationFolders = state.translationFolders
    val recordingFolders = state.recordingFolders
    val historyFolders = state.historyFolders
    val isRecordingLoading = state.isRecordingLoading
    val isHistoryLoading = state.isHistoryLoading
    val userId = state.userId
    val historyParentFolderId = state.historyParentFolderId
    val historyDepth = state.historyDepth
    val isSearchMode = state.isSearchMode
    val isSearchLoading = state.isSearchLoading
    val searchHits = state.searchHits
    val searchType = state.searchType
    val searchTypes = state.searchTypes
    val searchError = state.searchError
    // These two are StateFlows collected here, separate from uiState, so updates to them recompose
    // this function directly.
    val searchFolderIndex by model.searchFolderIndex.collectAsState()
    val historySelection by model.historySelection.collectAsState()
    // Folder id to file count maps, passed to the list items as fileCounts. Entries are pruned by
    // the effect below and dropped when a folder is deleted.
    val recordingFolderCounts = remember { mutableStateMapOf<Long, Int>() }
    val historyFolderCounts = remember { mutableStateMapOf<Long, Int>() }
    // Folder uid to sort key, read when ordering recording folders. A folder with no entry yields
    // null, which compareBy places before every folder that has a key.
    val folderSortOrder = remember { mutableStateMapOf<Long, Long>() }
    // Each list has its own scroll state, so switching tabs or entering search keeps the other
    // lists' positions.
    val searchListState = rememberLazyListState()
    val recordingListState = rememberLazyListState()
    val historyListState = rememberLazyListState()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(innerPadding),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                val topBlockModifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PageContentHorizontalPadding)
                    .padding(top = 12.dp)
                // pointerInput(Unit) installs the tap detector once. The lambda still sees current
                // values because it writes through delegated state.
                Row(
                    modifier = topBlockModifier.pointerInput(Unit) {
                        // Tapping outside the search field drops its focus.
                        detectTapGestures {
                            focusManager.clearFocus()
                            isSearchFocused = false
                        }
                    },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val density = LocalDensity.current
                    // Tab index -> (x offset, width) of each measured tab label.
                    val tabBounds = remember { mutableStateMapOf<Int, Pair<Dp, Dp>>() }
                    // Maps the selected tab to the index under which its label bounds are stored.
                    // It must match the tabs list order: Recording is 0, History is 1.
                    val boundsIndex = when (activeTabRecord) {
                        TabRecord.Recording -> 0
                        TabRecord.History -> 1
                    }
                    // Before the first layout pass no bounds exist, so the target is a zero width
                    // and the indicator stays hidden by the width check below.
                    val (targetX, targetWidth) = tabBounds[boundsIndex] ?: (0.dp to 0.dp)
                    // Non-finite targets fall back to 0dp, so the animation always gets a real
                    // value. A damping ratio below 1 lets the underline overshoot slightly before
                    // settling.
                    val indicatorX by animateDpAsState(
                        targetValue = targetX.takeIf { isFiniteDp(it) } ?: 0.dp,
                        animationSpec = spring(
                            dampingRatio = 0.82f,
                            stiffness = 380f,
                        ),
                        label = "recordingTabIndicatorX",
                    )
                    val indicatorWidth by animateDpAsState(
                        targetValue = targetWidth.takeIf { isFiniteDp(it) } ?: 0.dp,
                        animationSpec = spring(
                            dampingRatio = 0.82f,
                            stiffness = 380f,
                        ),
                        label = "recordingTabIndicatorW",
                    )
                    // The track is as wide as the farthest right edge of any label. For example, a
                    // label at x=70dp with width 60dp gives a 130dp track.
                    val maxTabWidth = tabBounds.values.maxOfOrNull { it.first + it.second } ?: 0.dp
                    Column(modifier = Modifier) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The first string is treated as Recording and every other index as
                            // History.
                            tabs.forEachIndexed { index, labelRes ->
                                val tab = if (index == 0) TabRecord.Recording else TabRecord.History
                                val selected = activeTabRecord == tab
                                Column(
                                    modifier = Modifier.onGloballyPositioned { coords ->
                                        tabBounds[index] = with(density) {
                                            // positionInParent is relative to the label Row, so x
                                            // is the label's offset inside the tab strip,
                                            // converted from pixels to dp with the current
                                            // density.
                                            coords.positionInParent().x.toDp() to coords.size.width.toDp()
                                        }
                                    },
                                ) {
                                    Text(
                                        text = stringResource(labelRes),
                                        modifier = with(UiUtil) {
                                            // Only calls the view model. The highlight changes
                                            // when selectedTab comes back in uiState.
                                            Modifier.noRippleClick { model.onTabSelected(tab) }
                                        },
                                        color = if (selected) Color.Black else Color7B7B7B,
                                        fontSize = if (selected) 20.sp else 18.sp,
                                        fontWeight = FontWeight.Normal,
                                    )
                                }
                            }
                        }
                        Box(
                            modifier = Modifier
                                .width(maxTabWidth)
                                .height(2.dp),
                        ) {
                            // Skips drawing until a label has been measured, avoiding a zero-width
                            // box at x=0 on first frame.
                            if (indicatorWidth > 0.dp) {
                                Box(
                                    modifier = Modifier
                                        .offset(x = indicatorX)
                                        .width(indicatorWidth)
                                        .height(2.dp)
                                        .background(Color.Black),
                                )
                            }
                        }
                    }
                }

                // Restarts only when the folder count, loading flag or user changes. A rename that
                // keeps the count the same does not rerun it.
                LaunchedEffect(recordingFolders.size, isRecordingLoading, userId) {
                    // Pruning mid-load would run against a partial or empty list and wipe every
                    // cached count.
                    if (isRecordingLoading) return@LaunchedEffect
                    val uids = recordingFolders.map { it.uid }.toSet()
                    // Drops counts and sort keys for folders no longer present. For example, uids
                    // {1,2,3} with cached keys {1,2,3,9} leaves {1,2,3}.
                    recordingFolderCounts.keys.retainAll(uids)
                    folderSortOrder.keys.retainAll(uids)
                }

                // Title search applies only on the Recording tab, and the type string is compared
                // case-insensitively, so "title" also matches.
                val isTitleSearch = activeTabRecord == TabRecord.Recording &&
                    searchType.equals("TITLE", ignoreCase = true)
                // The search type row stays visible while the field is focused or still holds
                // text, even after focus is lost.
                val showSearchTypeRow = isSearchFocused || searchQuery.isNotEmpty()
                // The backdrop records the list layer below so the search bar, which receives it
                // through LocalLayerBackdrop, can draw over the same content.
                val backdrop = rememberLayerBackdrop()
                // Stays 0 until the floating header reports its height, and it is updated on every
                // layout of the header.
                var searchHeaderHeightPx by remember { mutableFloatStateOf(0f) }
                val contentTopPadding = if (isSearchMode) 4.dp else 12.dp
                val headerDensity = LocalDensity.current
                // Lists start below the floating search header once it has been measured.
                val listTopPadding = (
                    if (searchHeaderHeightPx > 0f) {
                        with(headerDensity) { searchHeaderHeightPx.toDp() }
                    } else {
                        76.dp
                    }
                    ) + contentTopPadding

                // weight(1f) gives this area all the height left under the tab header. The header
                // inside it overlays the lists rather than pushing them down.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // A tap on the content area clears search focus just like a tap on the tab
                    // header.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .layerBackdrop(backdrop)
                            .pointerInput(Unit) {
                                detectTapGestures {
                                    focusManager.clearFocus()
                                    isSearchFocused = false
                                }
                            },
                    ) {
                        // Search mode replaces both tab lists, whichever tab is selected.
                        if (isSearchMode) {
                            // Arguments are positional, so their order must follow the parameter
                            // order of ContentSearchHitsList. A null result list is shown as
                            // empty.
                            ContentSearchHitsList(
                                searchHits ?: emptyList(),
                                isSearchLoading,
                                isTitleSearch,
                                { hit, match ->
                                    scope.launch {
                                        openContentSearchHit(
                                            context = context,
                                            navController = navController,
                                            repository = repository,
                                            tab = activeTabRecord,
                                            userId = userId,
                                            folderIndex = searchFolderIndex,
                                            hit = hit,
                                            match = match,
                                        )
                                    }
                                },
                                Modifier.fillMaxSize(),
                                true,
                                PaddingValues(top = listTopPadding),
                                searchListState,
                            )
                        } else {
                            when (activeTabRecord) {
                                TabRecord.Recording -> {
                                    // The spinner uses the same top padding as the list so it
                                    // centres in the visible area below the header.
                                    if (isRecordingLoading) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .padding(top = listTopPadding),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            CircularProgressIndicator()
                                        }
                                    } else {
                                        // Hides the recently-deleted folder whether its name is
                                        // stored as the literal English text or as the localized
                                        // string.
                                        val visibleFolders = recordingFolders.filter { folder ->
                                            val name = folder.name
                                            name != "Recently Deleted" &&
                                                name != stringResource(R.string.file_recently_deleted)
                                        }
                                        // Folders named exactly "Default" are pulled out so they
                                        // always lead the list, whatever their sort key.
                                        val defaultFolders = visibleFolders.filter { it.name == "Default" }
                                        val otherFolders = visibleFolders.filter { it.name != "Default" }
                                        // "Default" stays first; the rest follow the stored sort order.
                                        val normalFolders = defaultFolders + otherFolders.sortedWith(
                                            compareBy<FolderEntity> { folderSortOrder[it.uid] }.thenBy { it.name },
                                        )
                                        // Debug log of how many folders will be listed.
                                        Timber.tag("RecordingTab")
                                            .d("\ud83d\udccb \u51c6\u5907\u663e\u793a: normalFolders=${normalFolders.size}")
                                        AppLazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            state = recordingListState,
                                            contentPadding = PaddingValues(
                                                start = PageContentHorizontalPadding,
                                                top = listTopPadding,
                                                end = PageContentHorizontalPadding,
                                            ),
                                            verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
                                        ) {
                                            // The key combines name and uid, so a renamed folder
                                            // gets a new key and its item state is recreated
                                            // rather than reused.
                                            items(normalFolders, key = { "${it.name}_${it.uid}" }) { folder ->
                                                RecordingFolderListItem(
                                                    folder = folder,
                                                    repository = repository,
                                                    userId = userId,
                                                    fileCounts = recordingFolderCounts,
                                                    navController = navController,
                                                    onRename = {
                                                        renameFolderId = folder.uid
                                                        renameFolderOriginalName = folder.name
                                                        renameInput = folder.name
                                                        showRenameDialog = true
                                                    },
                                                    onDelete = {
                                                        deleteFolderId = folder.uid
                                                        deleteFolderName = folder.name
                                                        showDeleteDialog = true
                                                    },
                                                )
                                            }
                                            // Both tabs end with the same new-folder entry. The
                                            // dialog creates the folder for whichever tab is
                                            // active when it is confirmed.
                                            item(key = "new_folder_footer") {
                                                GetLocalRecordingListItem { showNewFolderDialog = true }
                                            }
                                            // Adds 96dp of scrollable space after the footer.
                                            item(key = "bottom_tab_clearance") {
                                                Spacer(modifier = Modifier.height(96.dp))
                                            }
                                        }
                                    }
                                }
                                TabRecord.History -> {
                                    if (isHistoryLoading) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .padding(top = listTopPadding),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            CircularProgressIndicator()
                                        }
                                    } else {
                                        AppLazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            state = historyListState,
                                            contentPadding = PaddingValues(
                                                start = PageContentHorizontalPadding,
                                                top = listTopPadding,
                                                end = PageContentHorizontalPadding,
                                            ),
                                            verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap),
                                        ) {
                                            // History folders are keyed by id alone, so renaming
                                            // keeps item state. A null folderName becomes an empty
                                            // string for the dialogs.
                                            items(historyFolders, key = { it.id }) { folder ->
                                                HistoryFolderListItem(
                                                    folder = folder,
                                                    fileCounts = historyFolderCounts,
                                                    parentFolderId = historyParentFolderId,
                                                    depth = historyDepth,
                                                    navController = navController,
                                                    selection = historySelection,
                                                    onRename = {
                                                        renameFolderId = folder.id
                                                        renameFolderOriginalName = folder.folderName.orEmpty()
                                                        renameInput = folder.folderName.orEmpty()
                                                        showRenameDialog = true
                                                    },
                                                    onDelete = {
                                                        deleteFolderId = folder.id
                                                        deleteFolderName = folder.folderName.orEmpty()
                                                        showDeleteDialog = true
                                                    },
                                                )
                                            }
                                            item(key = "new_folder_footer") {
                                                GetLocalRecordingListItem { showNewFolderDialog = true }
                                            }
                                            item(key = "bottom_tab_clearance") {
                                                Spacer(modifier = Modifier.height(96.dp))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Aligned to the top of the content box and drawn after the lists, so it
                    // floats above them. Its measured height feeds listTopPadding.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter)
                            .onGloballyPositioned { coords ->
                                searchHeaderHeightPx = coords.size.height.toFloat()
                            },
                    ) {
                        Spacer(modifier = Modifier.height(AppDimens.componentGap))
                        // Makes the captured backdrop available to the search bar as
                        // LocalLayerBackdrop.
                        CompositionLocalProvider(LocalLayerBackdrop provides backdrop) {
                            RecordingTabSearchBar(
                                query = searchQuery,
                                onQueryChange = { text ->
                                    searchQuery = text
                                    scope.launch {
                                        val listState = when {
                                            isSearchMode -> searchListState
                                            activeTabRecord == TabRecord.Recording -> recordingListState
                                            else -> historyListState
                                        }
                                        listState.scrollToItem(0)
                                    }
                                },
                                isFocused = isSearchFocused,
                                onFocusChange = { isSearchFocused = it },
                                context = context,
                            )
                        }
                        if (showSearchTypeRow) {
                            ContentSearchTypeTabRow(
                                searchTypes,
                                searchType,
                                { model.onSearchTypeChanged(it) },
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = PageContentHorizontalPadding),
                            )
                            // The error text appears only while the type row is visible, so it
                            // hides once the field is empty and unfocused.
                            searchError?.let { error ->
                                Text(
                                    text = error,
                                    modifier = Modifier
                                        .padding(horizontal = PageContentHorizontalPadding)
                                        .padding(top = 6.dp, bottom = 4.dp),
                                    color = Color.Red,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Names are limited to 20 characters, and the folder is created for the tab that is
            // active at confirm time. Both exit paths clear the typed name.
            if (showNewFolderDialog) {
                GlassEditNameDialog(
                    visible = showNewFolderDialog,
                    title = stringResource(R.string.file_new_folder),
                    value = newFolderName,
                    maxLength = 20,
                    placeholder = stringResource(R.string.file_enter_name),
                    confirmText = stringResource(R.string.common_confirm),
                    cancelText = stringResource(R.string.common_cancel),
                    onDismiss = {
                        showNewFolderDialog = false
                        newFolderName = ""
                    },
                    onConfirm = { name ->
                        model.createFolder(context, user, activeTabRecord, name)
                        showNewFolderDialog = false
                        newFolderName = ""
                    },
                )
            }
            // Sends the stored id and original name with the new base name. If renameFolderId is
            // null, it is passed on as null. All rename fields reset after either button.
            if (showRenameDialog) {
                GlassEditNameDialog(
                    visible = showRenameDialog,
                    title = stringResource(R.string.file_rename),
                    value = renameInput,
                    maxLength = 20,
                    placeholder = stringResource(R.string.file_enter_name),
                    confirmText = stringResource(R.string.common_confirm),
                    cancelText = stringResource(R.string.common_cancel),
                    onDismiss = {
                        showRenameDialog = false
                        renameInput = ""
                        renameFolderOriginalName = ""
                        renameFolderId = null
                    },
                    onConfirm = { base ->
                        model.renameFolder(context, user, renameFolderId, renameFolderOriginalName, base)
                        showRenameDialog = false
                        renameInput = ""
                        renameFolderOriginalName = ""
                        renameFolderId = null
                    },
                )
            }

            // The target id is read once per composition to resolve the name shown in the prompt.
            if (showDeleteDialog) {
                val targetId = deleteFolderId
                // Prefer the server-side folder name; fall back to the name stored when the dialog opened.
                val folderName = targetId
                    ?.takeIf { activeTabRecord == TabRecord.History }
                    ?.let { id -> translationFolders.firstOrNull { it.id == id } }
                    ?.folderName
                    ?.takeUnless { it.isBlank() }
                    ?: deleteFolderName
                GlassConfirmDialog(
                    visible = showDeleteDialog,
                    onConfirm = {
                        val folderId = deleteFolderId
                        if (folderId != null) {
                            // Cached counts are dropped from both maps before the delete call,
                            // because the same id field is used for either tab's folders.
                            historyFolderCounts.remove(folderId)
                            recordingFolderCounts.remove(folderId)
                            // A delete failure reported through the callback is shown in the info
                            // dialog.
                            model.deleteFolder(context, user, folderId) { error -> infoMessage = error }
                        }
                        showDeleteDialog = false
                        deleteFolderName = ""
                        deleteFolderId = null
                    },
                    onDismiss = {
                        showDeleteDialog = false
                        deleteFolderName = ""
                        deleteFolderId = null
                    },
                    text = stringResource(R.string.folder_delete_confirm, folderName),
                    confirmText = stringResource(R.string.common_confirm),
                    cancelText = stringResource(R.string.common_cancel),
                )
            }
            // The info dialog has no cancel button, and both confirm and dismiss clear the
            // message, which hides it.
            infoMessage?.let { message ->
                GlassConfirmDialog(
                    visible = true,
                    onConfirm = { infoMessage = null },
                    onDismiss = { infoMessage = null },
                    text = message,
                    confirmText = stringResource(R.string.common_confirm),
                    cancelText = null,
                )
            }
        }
    }
}
