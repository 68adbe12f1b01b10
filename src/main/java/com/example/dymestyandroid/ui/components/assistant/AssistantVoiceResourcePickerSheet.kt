/*
 * Lets the user pick up to five recordings or translation files as resources for a realtime voice
 * session, inside a bottom sheet. The sheet opens on a folder list for the given mode and can
 * drill into one folder's files. On Done it writes the pending selection to
 * RealtimeVoiceDemoScope, then calls the commit and dismiss callbacks. All UI state is held in
 * Compose state keyed by mode, and three LaunchedEffects drive it: one loads folders when the mode
 * changes, one loads files when the browsed folder changes, and one pages in more translation
 * files as the list nears its end. Data comes from AssistantVoiceResourceCache, shown from memory
 * first and then replaced by a fresh load.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dymestyandroid.ui.isCloudRecording
import com.example.dymestyandroid.ui.TranslationHistoryRow
import com.example.dymestyandroid.ui.RecordingRow
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.components.common.GlassBottomSheetScaffold
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.GlassCircleIconButton
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textBlack20
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.FileUtils
import com.example.dymestyandroid.utils.ToastUtils

import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun AssistantVoiceResourcePickerSheet(
    expanded: Boolean,
    mode: VoiceResourcePickerMode?,
    onDismiss: () -> Unit,
    onSelectionCommitted: () -> Unit = {},
    conversationResourceKeys: Set<String> = emptySet()
) {
    // Returning before any remember call means no state is held while the sheet is hidden, so each
    // opening starts fresh and rereads the selection from the shared scope.
    if (!expanded || mode == null) return

    val context = LocalContext.current

    // Every holder below is keyed by mode, so switching between Recording and Translation discards
    // folders, files, paging and the pending selection together.
    val browsingFolder = remember(mode) { mutableStateOf<VoiceResourceFolderItem?>(null) }
    val searchQuery = remember(mode) { mutableStateOf("") }
    val errorMessage = remember(mode) { mutableStateOf<String?>(null) }
    val loading = remember(mode) { mutableStateOf(false) }
    val loadingMore = remember(mode) { mutableStateOf(false) }
    val hasMore = remember(mode) { mutableStateOf(false) }
    val lastLoadedPage = remember(mode) { mutableIntStateOf(0) }
    val remoteTotal = remember(mode) { mutableLongStateOf(0L) }
    val files = remember(mode) { mutableStateListOf<VoiceResourcePickItem>() }
    val folders = remember(mode) { mutableStateListOf<VoiceResourceFolderItem>() }
    // selectedKeys is the snapshot-observed list that drives row rendering and keeps pick order.
    // selectedByKey is a plain map holding the request payload per key and does not trigger
    // recomposition, so every add or remove must update both.
    val selectedKeys = remember(mode) { mutableStateListOf<String>() }
    val selectedByKey = remember(mode) { LinkedHashMap<String, RealtimeVoiceSelectedResource>() }
    // Not keyed by mode or folder; the file-loading effect scrolls it back to the top instead.
    val filesListState = rememberLazyListState()

    // Files and stored resources must produce keys of the same shape, so a file row can be matched
    // against both the pending selection and conversationResourceKeys.
    fun keyOf(item: VoiceResourcePickItem): String =
        selectedResourceKey(item.type, item.operationId, item.id)

    fun keyOf(resource: RealtimeVoiceSelectedResource): String = resource.resourceKey()

    // Only the paging fields are reset here; callers clear files and the query themselves.
    fun resetPagingState() {
        loadingMore.value = false
        hasMore.value = false
        lastLoadedPage.intValue = 0
        remoteTotal.longValue = 0L
    }

    // Restores the pending selection from the shared scope, skipping resources already in the conversation.
    fun syncFromDemoScope() {
        // Clearing first makes repeated calls give the same result. The list and map are rebuilt
        // together in scope order, and take(5) matches the cap enforced in toggleSelect.
        selectedKeys.clear()
        selectedByKey.clear()
        RealtimeVoiceDemoScope.selectedResources
            .asSequence()
            .filter { keyOf(it) !in conversationResourceKeys }
            .take(5)
            .forEach { ref ->
                val key = keyOf(ref)
                selectedKeys.add(key)
                selectedByKey[key] = ref.toSubmitRef()
            }
    }

    // Paging itself lives in NextPageCollector; this passes the shared holders so new rows and
    // flags land in the same state the effects and UI read.
    suspend fun loadMoreTranslationFiles() {
        NextPageCollector(
            context = context,
            files = files,
            browsingFolder = browsingFolder,
            searchQuery = searchQuery,
            hasMore = hasMore,
            loadingMore = loadingMore,
            loading = loading,
            lastLoadedPage = lastLoadedPage,
            remoteTotal = remoteTotal
        ).emit(true)
    }

    // Counts conversation resources that are not already pending. Since neither toggleSelect nor
    // syncFromDemoScope ever adds a conversation key, this is normally the whole conversation set.
    fun occupiedKeysExcludingPending(): Set<String> {
        val pending = selectedKeys.toSet()
        return conversationResourceKeys.filterNot(pending::contains).toSet()
    }

    // A tap either removes the item from the pending selection or adds it when there is room.
    // Resources already in the conversation are ignored outright.
    fun toggleSelect(item: VoiceResourcePickItem) {
        val key = keyOf(item)
        if (key in conversationResourceKeys) return
        // Recordings without a cloud id are still syncing and cannot be selected yet.
        if (item.type == "recording" && item.id <= 0L) {
            ToastUtils.showShort(context, context.getString(R.string.common_loading))
            return
        }
        if (key in selectedKeys) {
            selectedKeys.remove(key)
            selectedByKey.remove(key)
            return
        }
        // The cap of five counts conversation resources and pending picks together. With three
        // resources in the conversation and two pending, totalOccupied is 5 and another pick is
        // refused with a toast. Deselecting returns earlier, so it is never blocked.
        val totalOccupied = occupiedKeysExcludingPending().size + selectedKeys.size
        if (totalOccupied >= 5) {
            ToastUtils.showShort(context, context.getString(R.string.assistant_selected_resources_max))
            return
        }
        selectedKeys.add(key)
        // A non-positive id is stored as null, and operationId is trimmed and kept only when
        // non-empty. For example, a translation item with id 0 is submitted with a null id.
        selectedByKey[key] = RealtimeVoiceSelectedResource(
            type = item.type,
            id = item.id.takeIf { it > 0L },
            operationId = item.operationId?.trim()?.takeIf { it.isNotEmpty() }
        )
        // The picked item's title and duration are handed to the shared cache at the moment it is
        // selected.
        AssistantVoiceResourceCache.rememberTitles(listOf(item))
        AssistantVoiceResourceCache.rememberDurations(listOf(item))
    }

    fun persistToDemoScope() {
        // Order follows selectedKeys, that is, pick order. A key without a map entry is dropped,
        // and take(5) repeats the cap before the scope is overwritten.
        val refs = selectedKeys.mapNotNull { selectedByKey[it] }
            .take(5)
        RealtimeVoiceDemoScope.selectedResources = refs
        // The log line records each ref's type, id and operationId, followed by the scope summary
        // after the write.
        VoiceRtcDiag.i(
            "VoiceRtc",
            "resource picker Done → create req body selectedResources=" +
            refs.joinToString(prefix = "[", postfix = "]") { ref ->
                "{type=${ref.type},id=${ref.id},operationId=${ref.operationId}}"
            } +
            " ${RealtimeVoiceDemoScope.summary()}"
        )
    }

    // Returning to the folder list clears browsing, search, loading and paging state but leaves
    // selectedKeys untouched, so picks made in one folder survive browsing into another.
    fun leaveFolder() {
        browsingFolder.value = null
        files.clear()
        searchQuery.value = ""
        errorMessage.value = null
        loading.value = false
        loadingMore.value = false
        hasMore.value = false
        lastLoadedPage.intValue = 0
        remoteTotal.longValue = 0L
    }

    // Runs on each mode and, because state is recreated, on each opening. Cached folders are shown
    // immediately when present; the spinner appears only when there is nothing to show.
    LaunchedEffect(mode) {
        syncFromDemoScope()
        browsingFolder.value = null
        files.clear()
        searchQuery.value = ""
        errorMessage.value = null
        resetPagingState()

        val memo = when (mode) {
            VoiceResourcePickerMode.Recording -> AssistantVoiceResourceCache.recordingFoldersSnapshot()
            VoiceResourcePickerMode.Translation -> AssistantVoiceResourceCache.translationFoldersSnapshot()
        }
        if (memo.isNotEmpty()) {
            folders.clear()
            folders.addAll(memo)
            loading.value = false
        } else {
            loading.value = true
        }
        // The fresh list replaces whatever the memo showed, and whether the memo was empty is
        // passed to the loader. errorMessage is set only when both the memo and the fresh list are
        // empty.
        val list = when (mode) {
            VoiceResourcePickerMode.Recording ->
                AssistantVoiceResourceCache.loadRecordingFolders(context, memo.isEmpty())
            VoiceResourcePickerMode.Translation ->
                AssistantVoiceResourceCache.loadTranslationFolders(context, memo.isEmpty())
        }
        folders.clear()
        folders.addAll(list)
        loading.value = false
        if (list.isEmpty() && memo.isEmpty()) {
            errorMessage.value = context.getString(R.string.recording_no_folders)
        }
    }

    // Restarts whenever the browsed folder's key changes. A null folder means the root list, so
    // the effect exits at once. Each entry clears files, search and paging, so the previous
    // folder's rows never appear under the new title.
    LaunchedEffect(mode, browsingFolder.value?.key) {
        val folder = browsingFolder.value ?: return@LaunchedEffect
        errorMessage.value = null
        searchQuery.value = ""
        resetPagingState()
        files.clear()
        // Resets the reused list position to the top. It is skipped when the list has no items,
        // and runCatching keeps a failure here from stopping the loads below.
        runCatching {
            if (filesListState.layoutInfo.totalItemsCount > 0) {
                filesListState.scrollToItem(0)
            }
        }
        when (mode) {
            VoiceResourcePickerMode.Recording -> {
                // Recording files come from the memory snapshot, or else from the local-first
                // load, and are shown as soon as either has rows. The sync call's result then
                // replaces the list in every case, so the final rows are exactly those it
                // returned.
                val folderName = folder.recordingFolderName.orEmpty()
                val memoryFiles = AssistantVoiceResourceCache.recordingFilesMemorySnapshot(folderName)
                if (!memoryFiles.isNullOrEmpty()) {
                    files.addAll(memoryFiles)
                    loading.value = false
                } else {
                    // If the local load is also empty, loading stays true and the spinner remains
                    // until the sync returns.
                    loading.value = true
                    val local = AssistantVoiceResourceCache.loadRecordingFilesLocalFirst(
                        context,
                        folderName,
                        folder.recordingGroupCode.orEmpty()
                    )
                    if (local.isNotEmpty()) {
                        files.addAll(local)
                        loading.value = false
                    }
                }
                val synced = AssistantVoiceResourceCache.syncRecordingFilesCloudIds(
                    context,
                    folderName,
                    folder.recordingGroupCode.orEmpty()
                )
                files.clear()
                files.addAll(synced)
                loading.value = false
                if (synced.isEmpty()) {
                    errorMessage.value = context.getString(R.string.record_no_folder)
                }
            }
            VoiceResourcePickerMode.Translation -> {
                // A folder with no translationFolderId ends the effect with files left empty.
                val groupId = folder.translationFolderId ?: return@LaunchedEffect
                loading.value = true
                // A cached slice is shown first when available. The initial page then replaces it
                // and seeds hasMore, lastLoadedPage and remoteTotal, which FileLoadMore continues
                // from.
                AssistantVoiceResourceCache.translationFilesCacheSlice(context, groupId).takeIf { it.isNotEmpty() }?.let {
                    files.addAll(it)
                    loading.value = false
                }
                val page = AssistantVoiceResourceCache.loadTranslationFilesInitial(context, groupId)
                files.clear()
                files.addAll(page.items)
                hasMore.value = page.hasMore
                lastLoadedPage.intValue = page.lastLoadedPage
                remoteTotal.longValue = page.remoteTotal
                loading.value = false
                if (page.items.isEmpty()) {
                    errorMessage.value = context.getString(R.string.translation_no_folder)
                }
            }
        }
    }

    // Read here so the paging watcher below restarts when the browsed folder changes.
    val browsingKey = browsingFolder.value?.key
    // Loads the next translation page once the list is scrolled near its end.
    LaunchedEffect(
        mode,
        filesListState,
        files.size,
        hasMore.value,
        loadingMore.value,
        loading.value,
        searchQuery.value,
        browsingKey
    ) {
        // Recording lists are not paged, and the root folder view has no file list to watch. The
        // effect keys restart the watcher whenever a page lands or a flag changes. That resets
        // distinctUntilChanged, so a list still near its end asks again.
        if (mode != VoiceResourcePickerMode.Translation) return@LaunchedEffect
        if (browsingFolder.value == null) return@LaunchedEffect
        snapshotFlow {
            val layout = filesListState.layoutInfo
            // With no visible rows yet, the list does not count as near its end.
            val last = layout.visibleItemsInfo.lastOrNull() ?: return@snapshotFlow false
            val total = layout.totalItemsCount
            // True when the last visible row is one of the final two. With 20 items, the footer
            // included, it turns true once index 18 is visible. A single-item list never
            // qualifies.
            val nearEnd = total > 1 && last.index >= total - 2
            // The first row is still first and scrolled by at most 48 pixels. This blocks a
            // request when a short list fits on screen without the user scrolling.
            val atTop = filesListState.firstVisibleItemIndex <= 0 &&
                filesListState.firstVisibleItemScrollOffset <= 48
            nearEnd && !atTop
        }
            .distinctUntilChanged()
            .collect { nearEnd ->
                if (nearEnd) loadMoreTranslationFiles()
            }
    }

    // Inside a folder, the header shows the folder's own title; at the root it shows a list title
    // chosen by mode.
    val title = browsingFolder.value?.title
        ?: stringResource(
            if (mode == VoiceResourcePickerMode.Recording) R.string.record_list
            else R.string.translation_list
        )
    // The literal folder name "Default" is swapped for the localized label, here and in
    // PickerFolderRow.
    val localizedTitle = if (title == "Default") {
        stringResource(R.string.file_default)
    } else {
        title
    }
    val searchPlaceholder = stringResource(
        if (mode == VoiceResourcePickerMode.Recording) R.string.file_search_recordings
        else R.string.translation_search_placeholder
    )
    val emptyInFolder = stringResource(
        if (mode == VoiceResourcePickerMode.Recording) R.string.record_no_folder
        else R.string.translation_no_folder
    )
    val normalizedQuery = searchQuery.value.trim()
    // Keyed on a content copy of folders, so the filter reruns when the list changes. Folders
    // match by case-insensitive substring of their title.
    val filteredFolders = remember(folders.toList(), normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            folders.toList()
        } else {
            folders.toList().filter { folder ->
                folder.title.contains(normalizedQuery, ignoreCase = true)
            }
        }
    }
    // A recording that has not been renamed is matched on its title, falling back to its file
    // name; a renamed one is matched on its file name. The query is tested against both the raw
    // name and the FileUtils.stripFilenameExtension result, ignoring case.
    val filteredFiles = remember(files.toList(), normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            files.toList()
        } else {
            files.toList().filter { item ->
                val rawName = when {
                    item.recording != null ->
                        if (!item.recording.isRenamed) item.recording.title ?: item.recording.fileName
                        else item.recording.fileName
                    item.translation != null -> item.translation.fileName.orEmpty()
                    else -> item.title
                }
                FileUtils.stripFilenameExtension(rawName).contains(normalizedQuery, ignoreCase = true) ||
                    rawName.contains(normalizedQuery, ignoreCase = true)
            }
        }
    }
    val listContentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp)

    GlassBottomSheetScaffold(onDismiss = onDismiss) {
        // Inside a folder, system back returns to the folder list instead of closing the sheet; at
        // the root this handler is disabled.
        BackHandler(enabled = browsingFolder.value != null) {
            leaveFolder()
        }
        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp)
                    .height(40.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = localizedTitle,
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .padding(horizontal = 88.dp)
                )
                // At the root, the back button closes the sheet without writing anything to the
                // shared scope. Done appears only inside a folder.
                if (browsingFolder.value == null) {
                    GlassCircleIconButton(
                        iconResId = R.drawable.ic_back,
                        onClick = onDismiss,
                        modifier = Modifier.align(Alignment.CenterStart),
                        size = 40.dp
                    )
                } else {
                    GlassCircleIconButton(
                        iconResId = R.drawable.ic_back,
                        onClick = { leaveFolder() },
                        modifier = Modifier.align(Alignment.CenterStart),
                        size = 40.dp
                    )
                    GlassCapsule(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .noRippleClick {
                                // The selection is persisted before onSelectionCommitted runs, so
                                // a callback that reads the scope sees the new selection;
                                // dismissal comes last.
                                persistToDemoScope()
                                onSelectionCommitted()
                                onDismiss()
                            },
                        height = 36.dp
                    ) {
                        Text(
                            stringResource(R.string.common_done),
                            color = primaryBlue,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            SearchBar(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it.take(128) },
                placeholder = searchPlaceholder,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // The spinner replaces the content only while loading and the current list is empty.
            // When cached rows are already present, they stay visible during the refresh.
            if (loading.value && (if (browsingFolder.value == null) folders.isEmpty() else files.isEmpty())) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = primaryBlue)
                }
            } else if (browsingFolder.value == null && filteredFolders.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage.value ?: stringResource(R.string.recording_no_folders),
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                }
            } else if (browsingFolder.value != null && filteredFiles.isEmpty() && !loading.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = (errorMessage.value ?: emptyInFolder),
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                }
            } else if (browsingFolder.value == null) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = listContentPadding,
                    verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                ) {
                    // Folder keys must be unique within the list, as LazyColumn rejects duplicate
                    // keys.
                    items(filteredFolders.size, key = { filteredFolders[it].key }) { index ->
                        val folder = filteredFolders[index]
                        PickerFolderRow(
                            title = folder.title,
                            count = folder.count,
                            onClick = {
                                browsingFolder.value = folder
                            }
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = filesListState,
                    contentPadding = listContentPadding,
                    verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                ) {
                    // File keys from keyOf must be unique across the loaded files. The same key
                    // ties each row to its selection state.
                    items(filteredFiles.size, key = { keyOf(filteredFiles[it]) }) { index ->
                        val item = filteredFiles[index]
                        PickerFileRow(
                            item = item,
                            selectedKeys = selectedKeys,
                            selectedByKey = selectedByKey,
                            conversationResourceKeys = conversationResourceKeys,
                            onToggleSelect = { toggleSelect(item) }
                        )
                    }
                    // The footer is shown only for translation lists with no search text, while
                    // more pages remain or one is loading. It also counts toward totalItemsCount
                    // in the near-end check.
                    if (mode == VoiceResourcePickerMode.Translation &&
                        normalizedQuery.isEmpty() &&
                        (hasMore.value || loadingMore.value)
                    ) {
                        item(key = "assistant_translation_load_more_footer") {
                            // A small spinner shows while a page is loading; otherwise a short
                            // spacer leaves room at the end of the list.
                            if (loadingMore.value) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(28.dp),
                                        color = primaryBlue
                                    )
                                }
                            } else {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one folder as a tappable card showing an icon, the localized title and the folder's item
 * count; in the sheet, onClick opens that folder.
 */
@Composable
internal fun PickerFolderRow(
    title: String,
    count: Int,
    onClick: () -> Unit
) {
    val displayTitle = if (title == "Default") {
        stringResource(R.string.file_default)
    } else {
        title
    }
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppDimens.listRowContent)
            .noRippleClick { onClick() }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = AppDimens.spaceMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.icon_folder),
                contentDescription = "Folder",
                modifier = Modifier.size(32.dp)
            )
            Spacer(modifier = Modifier.width(20.dp))
            Text(
                text = displayTitle,
                modifier = Modifier.weight(1f),
                color = primaryBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = count.toString(),
                color = textBlack20,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * One file of the picker: a recording or translation row in its list style, with its selection
 * state. Resources already in the conversation show as selected, dimmed and cannot be toggled;
 * a recording without a saved id cannot be picked either.
 */
@Composable
internal fun PickerFileRow(
    item: VoiceResourcePickItem,
    selectedKeys: SnapshotStateList<String>,
    selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>,
    conversationResourceKeys: Set<String>,
    onToggleSelect: () -> Unit,
) {
    val context = LocalContext.current
    val key = selectedResourceKey(item.type, item.operationId, item.id)
    val alreadyAdded = key in conversationResourceKeys
    val selected = key in selectedKeys || key in selectedByKey || alreadyAdded
    val enabled = !alreadyAdded && (item.type != "recording" || item.id > 0L)
    val onClick = { if (enabled) onToggleSelect() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (alreadyAdded) 0.38f else 1f),
    ) {
        item.recording?.let { r ->
            RecordingRow(
                r.copy(fileName = FileUtils.stripFilenameExtension(r.fileName)),
                selected,
                true,
                isCloudRecording(context, r),
                null,
                onClick,
                onClick,
            )
        } ?: item.translation?.let { t ->
            TranslationHistoryRow(t, selected, true, onClick, onClick)
        } ?: GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .noRippleClick { onClick() },
            selected = selected,
        ) {
            Text(
                text = item.title,
                modifier = Modifier.padding(horizontal = AppDimens.spaceMd, vertical = 12.dp),
                color = primaryBlue,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
