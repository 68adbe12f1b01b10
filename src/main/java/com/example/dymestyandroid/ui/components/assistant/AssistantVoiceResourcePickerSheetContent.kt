/*
 * Shows a modal popup sheet where the user picks local recordings, browsed folder by folder, or
 * translation-history entries to attach to a voice conversation, writing each pick into the
 * caller's selectedKeys list and selectedByKey map. A reset effect keyed on mode, open folder and
 * trimmed query empties the item lists and refills them from LocalRecordingsRemote or
 * TranslationRemote.historyFlow. Later pages are appended by snapshotFlow observers of the file
 * list's layout, which share the page counter, hasMoreState, loadingMoreState and
 * remoteTotalState. Items already in conversationResourceKeys are dimmed and locked, and the
 * header's check button commits and then dismisses.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.example.dymestyandroid.BuildConfig
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.RecordingRow
import com.example.dymestyandroid.ui.TranslationHistoryRow
import com.example.dymestyandroid.ui.insets.rememberDialogBottomObstruction
import com.example.dymestyandroid.ui.isCloudRecording
import com.example.dymestyandroid.ui.theme.backgroundColor
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.iconButtonBackground
import com.example.dymestyandroid.ui.theme.priamryText
import com.example.dymestyandroid.ui.theme.primary
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.FileUtils
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Resource picker bottom sheet: browse local recording folders and infinite-scroll
 * recordings/translations.
 */
@Composable
internal fun AssistantVoiceResourcePickerSheet(
    mode: VoiceResourcePickerMode,
    conversationResourceKeys: Set<String>,
    selectedKeys: SnapshotStateList<String>,
    selectedByKey: LinkedHashMap<String, RealtimeVoiceSelectedResource>,
    onDismiss: () -> Unit,
    onSelectionCommitted: () -> Unit,
) {
    // The context is read once here and handed to every remote loader and to isCloudRecording, so
    // the effects and click lambdas below all capture the same value.
    val context = LocalContext.current
    // Raw text of the search field. It is keyed on mode, so switching between Audio and Documents
    // starts with an empty query. The untrimmed value drives the placeholder; trimmed copies drive
    // filtering and loading.
    val searchQueryState = remember(mode) { mutableStateOf("") }
    // Folder rows for the Audio root view. Only the reset effect fills this list, and only while
    // no folder is open; in Documents mode it stays empty.
    val folders =
        remember(mode) {
            androidx.compose.runtime.mutableStateListOf<VoiceResourceFolderItem>()
        }
    // Pick items for the open folder or for translation history. The reset effect clears and
    // refills it, the paging observers append to it, and its size is what the paging checks
    // compare the list layout against.
    val files =
        remember(mode) {
            androidx.compose.runtime.mutableStateListOf<VoiceResourcePickItem>()
        }
    // Folder rows left after the search filter. The remember keys are the folder count and the raw
    // query text, so the filter reruns when folders are added or cleared or the text changes. The
    // match is a case-insensitive substring test on the title: the query "  Work " becomes "work"
    // and keeps a folder titled "My Work Notes". Documents mode has no folders, so this is always
    // empty there.
    val filteredFolders =
        remember(
            mode,
            folders.size,
            searchQueryState.value,
        ) {
            val query =
                searchQueryState.value
                    .trim()
                    .lowercase()
            when (mode) {
                VoiceResourcePickerMode.Audio -> {
                    if (query.isBlank()) folders.toList() else folders.filter { it.title.lowercase().contains(query) }
                }
                VoiceResourcePickerMode.Documents -> emptyList()
            }
        }
    // File rows left after the search filter, shown by both file lists. Keying on files.toList()
    // takes a fresh copy each composition, so a change to the list's contents, not only its size,
    // reruns the filter. The same case-insensitive title match as for folders applies in both
    // modes, on top of the query already passed to the loaders: an item shows only if a loader
    // returned it and its title contains the trimmed, lowercased text.
    val filteredFiles =
        remember(mode, files.toList(), searchQueryState.value) {
            val query =
                searchQueryState.value
                    .trim()
                    .lowercase()
            when (mode) {
                VoiceResourcePickerMode.Audio -> {
                    if (query.isBlank()) {
                        files.toList()
                    } else {
                        files.filter { it.title.lowercase().contains(query) }
                    }
                }
                VoiceResourcePickerMode.Documents -> {
                    if (query.isBlank()) {
                        files.toList()
                    } else {
                        files.filter { it.title.lowercase().contains(query) }
                    }
                }
            }
        }
    // The header title is resolved once per composition; the placeholder and empty-folder ids stay
    // as ids and are resolved where their Text is drawn.
    val headerTitle = stringResource(mode.headerTitleRes)
    val searchPlaceholderRes = mode.searchPlaceholderRes
    val emptyFolderRes = mode.emptyFolderRes
    // Trimmed but not lowercased. It keys the paging state and the reset effect and is passed to
    // every remote fetch, so adding or removing only surrounding spaces reloads nothing, while any
    // other edit restarts loading from the first page.
    val query = searchQueryState.value.trim()
    // Null means the Audio view shows the folder list; a folder means its recordings are shown. A
    // folder row click sets it, the back arrow clears it, and its id is one of the reset effect's
    // keys.
    val browsingFolderState = remember(mode) { mutableStateOf<VoiceResourceFolderItem?>(null) }
    // Starts true so the spinner shows before the first result arrives. The reset effect sets it
    // true again on every restart and false once the folder list or the first item emission lands.
    val loadingState = remember(mode) { mutableStateOf(true) }
    // When non-null, its text replaces the list in either mode. The reset effect clears it on each
    // restart, and the Documents load clears it again on each history emission.
    val errorState = remember(mode) { mutableStateOf<String?>(null) }
    // The initial load counts as page 1, so the first paging fetch asks for page 2. Keying on mode
    // and query gives a fresh counter of 1 whenever either changes, and the reset effect also
    // writes 1 when only the open folder changes.
    val lastLoadedPageState =
        remember(mode, query) {
            androidx.compose.runtime.mutableIntStateOf(1)
        }
    // Whether the paging observers should try another page. It starts true and is recomputed after
    // every successful append; once false, every paging observer returns without fetching until
    // the reset effect sets it true again.
    val hasMoreState = remember(mode, query) { mutableStateOf(true) }
    // Set while a page fetch is running. The Documents and top-up observers skip when it is set
    // and set it themselves before suspending, and while it is true the file list shows an extra
    // spinner row.
    val loadingMoreState = remember(mode, query) { mutableStateOf(false) }
    // Number of history entries known from the last historyFlow emission, or -1 when unknown. When
    // it is 0 or more, hasMoreState compares the loaded count against it; at -1 the observers fall
    // back to asking whether the last page came back full.
    val remoteTotalState = remember(mode, query) { mutableLongStateOf(-1L) }
    // Shared by both file lists and read by every paging observer through its layoutInfo. It is
    // not keyed on mode, query or folder, so none of those changes replaces it.
    val filesListState = rememberLazyListState()
    val listContentPadding = PaddingValues(16.dp)

    // Restarts whenever the mode, the open folder's id or the trimmed query changes, which also
    // cancels a previous run still collecting a flow. All lists and paging state are cleared
    // before loading, so items from the old folder or query never mix with the new ones and the
    // page counter restarts at 1.
    LaunchedEffect(mode, browsingFolderState.value?.id, query) {
        loadingState.value = true
        errorState.value = null
        files.clear()
        folders.clear()
        lastLoadedPageState.intValue = 1
        hasMoreState.value = true
        loadingMoreState.value = false
        remoteTotalState.longValue = -1L
        when (mode) {
            VoiceResourcePickerMode.Audio -> {
                if (browsingFolderState.value == null) {
                    // Only the first emission of the folder flow is taken, so the folder list is
                    // loaded once per restart and later emissions are not followed.
                    folders.addAll(LocalRecordingsRemote.localRecordingFolderItemsFlow(context).first())
                    loadingState.value = false
                } else {
                    // There is no suspension point between the null check above and this read, so
                    // the folder is still the one just checked.
                    val f = browsingFolderState.value!!
                    // Collected until the effect restarts; each emission clears and replaces the
                    // whole file list and ends the loading state, so the spinner stays until the
                    // first emission arrives.
                    LocalRecordingsRemote.recordingsInLocalFolderFlow(context, f.id, query)
                        .collect { list ->
                            files.clear()
                            files.addAll(list)
                            loadingState.value = false
                        }
                }
            }
            VoiceResourcePickerMode.Documents -> {
                // Size of the first slice shown from each history emission; the paging observers
                // use TranslationRemote.ANDROID_PAGE_SIZE for their own full-page test.
                val ANDROID_PAGE_SIZE = 30
                // Each emission of the full history replaces what is shown with its first 30
                // entries and records the full count. With 75 entries, 30 are shown,
                // remoteTotalState becomes 75 and hasMoreState is true; with 20 entries, all 20
                // show and hasMoreState is false.
                TranslationRemote.historyFlow(context, null, query).collect { all ->
                    files.clear()
                    val firstPage = all.take(ANDROID_PAGE_SIZE)
                    files.addAll(firstPage.map { it.toPickItem() })
                    remoteTotalState.longValue = all.size.toLong()
                    hasMoreState.value = firstPage.size < all.size
                    loadingState.value = false
                    errorState.value = null
                }
            }
        }
    }

    // Audio mode has two paging effects: this one and the top-up observer in the else branch
    // below. Both fetch the next page of the open folder through fetchRecordingsInLocalFolderPage.
    if (mode == VoiceResourcePickerMode.Audio) {
        // Acts only while a folder is open, loadingMoreState is true and more pages remain. Every
        // change of the folder, the page or hasMoreState cancels a fetch that is still in flight
        // and starts over.
        LaunchedEffect(
            browsingFolderState.value,
            lastLoadedPageState.intValue,
            hasMoreState.value,
        ) {
            // At the folder list there is nothing to page, so the effect returns at once.
            val folder = browsingFolderState.value ?: return@LaunchedEffect
            if (!loadingMoreState.value || !hasMoreState.value) return@LaunchedEffect
            // The page to fetch is one past the last loaded one: after the initial load, counted
            // as page 1, it asks for page 2.
            val page = lastLoadedPageState.intValue + 1
            val extra =
                LocalRecordingsRemote.fetchRecordingsInLocalFolderPage(
                    context = context,
                    localFolderId = folder.id,
                    page = page,
                    query = query,
                )
            files.addAll(extra)
            lastLoadedPageState.intValue = page
            // A full page means more may follow. If the page returns LOCAL_LIST_PAGE_SIZE items or
            // more, hasMoreState stays true; a shorter page ends paging for this folder and query.
            hasMoreState.value = extra.size >= LocalRecordingsRemote.LOCAL_LIST_PAGE_SIZE
            // The new page and hasMoreState values restart this effect, which then returns at the
            // guard above.
            loadingMoreState.value = false
        }
    }

    // Documents mode runs two observers over the same list state: a top-up that fills an
    // under-full viewport and a prefetch that fires near the end of the list. They share the page
    // counter and loadingMoreState, so whichever sets the flag first makes the other skip until it
    // is cleared.
    if (mode == VoiceResourcePickerMode.Documents) {
        // Load the next page while the loaded items don't fill the viewport.
        LaunchedEffect(
            filesListState,
            query,
            filteredFiles,
            lastLoadedPageState.intValue,
            hasMoreState.value,
        ) {
            // Emits whether the list has room for more. It is true when the list has no items;
            // otherwise it is true only when the last visible item is the last loaded file and its
            // bottom edge, offset plus size, fits within viewportEndOffset plus
            // viewportStartOffset. With a start of 0, an end of 800 and a last file at offset 600
            // with size 120, the edge is at 720, which fits, so the result is true.
            snapshotFlow {
                val layoutInfo = filesListState.layoutInfo
                val visibleItemsInfo = layoutInfo.visibleItemsInfo
                if (layoutInfo.totalItemsCount == 0) {
                    true
                } else {
                    val lastVisibleItem = visibleItemsInfo.lastOrNull()
                    val viewportHeight =
                        layoutInfo.viewportEndOffset + layoutInfo.viewportStartOffset
                    lastVisibleItem != null &&
                        lastVisibleItem.index == files.size - 1 &&
                        lastVisibleItem.offset + lastVisibleItem.size <=
                        viewportHeight
                }
            }.distinctUntilChanged().collect { hasSpaceLeft ->
                if (!hasSpaceLeft) {
                    // distinctUntilChanged passes only changes of the flag, so a value that stays
                    // true does not fire twice. After each append the effect keys change and
                    // restart the observer, and the first emission of the new snapshotFlow checks
                    // the space again.
                    return@collect
                }
                // Another fetch is already running, or the history is exhausted.
                if (loadingMoreState.value || !hasMoreState.value) {
                    return@collect
                }
                // This observer doesn't request page 2 before the reset effect has delivered the
                // first results.
                if (loadingState.value) {
                    return@collect
                }
                // When the search filter hides every loaded item, no page is requested.
                if (filteredFiles.isEmpty()) {
                    return@collect
                }
                // Set before the suspending fetch, so the prefetch observer skips while this one
                // runs and the spinner row appears at the end of the list.
                loadingMoreState.value = true
                if (BuildConfig.DEBUG) {
                    Log.d(
                        "VoicePickerPaging",
                        "top-up load: mode=${mode.name} query=\"$query\" " +
                            "loaded=${files.size} remoteTotal=${remoteTotalState.longValue}",
                    )
                }
                try {
                    // Asks for the page after the last loaded one, with the same trimmed query
                    // used for the first page.
                    val next =
                        TranslationRemote.fetchHistoryPage(
                            context = context,
                            page = lastLoadedPageState.intValue + 1,
                            searchQuery = query,
                        )
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "VoicePickerPaging",
                            "top-up fetched: mode=${mode.name} query=\"$query\" " +
                                "append=${next.size}",
                        )
                    }
                    // Pages are appended in arrival order, and the counter moves only after a
                    // successful fetch, so the next fetch asks for the following page.
                    files.addAll(next.map { it.toPickItem() })
                    lastLoadedPageState.intValue += 1
                    // With 75 known entries and 60 loaded, hasMoreState stays true; at 75 loaded
                    // it turns false. At -1, a page of TranslationRemote.ANDROID_PAGE_SIZE items
                    // or more keeps paging on.
                    if (remoteTotalState.longValue >= 0L) {
                        hasMoreState.value = files.size.toLong() < remoteTotalState.longValue
                    } else {
                        hasMoreState.value = next.size >= TranslationRemote.ANDROID_PAGE_SIZE
                    }
                } catch (e: Exception) {
                    // A failed fetch is only logged, and only in debug builds. The counter and
                    // hasMoreState are left as they were, so the next trigger requests the same
                    // page again.
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "VoicePickerPaging",
                            "top-up error: mode=${mode.name} query=\"$query\" " +
                                "msg=${e.message ?: e::class.java.simpleName}",
                        )
                    }
                } finally {
                    // Always clearing the flag, on success or failure, lets both paging
                    // observers fetch again.
                    loadingMoreState.value = false
                }
            }
        }

        // Prefetch when the user gets near the end of the loaded list.
        LaunchedEffect(filesListState, query, lastLoadedPageState.intValue, hasMoreState.value) {
            // Emits the index of the last visible list row, or null before any row is laid out;
            // with distinctUntilChanged, every scroll that moves this index becomes a trigger.
            snapshotFlow {
                val layout = filesListState.layoutInfo
                val lastVisibleIndex = layout.visibleItemsInfo.lastOrNull()?.index
                lastVisibleIndex
            }.distinctUntilChanged().collect { lastVisibleIndex ->
                val shouldPrefetch =
                    !loadingMoreState.value &&
                        hasMoreState.value &&
                        files.isNotEmpty() &&
                        lastVisibleIndex != null &&
                        lastVisibleIndex >= files.size - 2
                // The prefetch fires when the last visible index reaches one of the final two
                // loaded files: with 30 files, index 28 or 29 triggers it and index 27 does not.
                // It also needs no running fetch, more pages and a non-empty list.
                if (!shouldPrefetch) return@collect
                // Taken before the fetch, so the top-up observer skips while this one runs.
                loadingMoreState.value = true
                if (BuildConfig.DEBUG) {
                    Log.d(
                        "VoicePickerPaging",
                        "prefetch load: mode=${mode.name} query=\"$query\" " +
                            "loaded=${files.size} remoteTotal=${remoteTotalState.longValue}",
                    )
                }
                try {
                    val next =
                        TranslationRemote.fetchHistoryPage(
                            context = context,
                            page = lastLoadedPageState.intValue + 1,
                            searchQuery = query,
                        )
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "VoicePickerPaging",
                            "prefetch fetched: mode=${mode.name} query=\"$query\" " +
                                "append=${next.size}",
                        )
                    }
                    // The same completion rules as the top-up observer: append, advance the
                    // counter, then recompute hasMoreState from the known total or from the
                    // full-page test.
                    files.addAll(next.map { it.toPickItem() })
                    lastLoadedPageState.intValue += 1
                    if (remoteTotalState.longValue >= 0L) {
                        hasMoreState.value = files.size.toLong() < remoteTotalState.longValue
                    } else {
                        hasMoreState.value = next.size >= TranslationRemote.ANDROID_PAGE_SIZE
                    }
                } catch (e: Exception) {
                    // As in the top-up observer, a failure is only logged in debug builds and
                    // leaves the counter where it was, so a later scroll asks for the same page.
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "VoicePickerPaging",
                            "prefetch error: mode=${mode.name} query=\"$query\" " +
                                "msg=${e.message ?: e::class.java.simpleName}",
                        )
                    }
                } finally {
                    loadingMoreState.value = false
                }
            }
        }
    } else {
        // Top-up loading for the Audio mode.
        LaunchedEffect(
            filesListState,
            hasMoreState.value,
            lastLoadedPageState.intValue,
            files.size,
        ) {
            // The same has-space test as in Documents mode. files.size is one of the effect keys,
            // so each append restarts the observer and its first emission checks the space again.
            // A tall viewport therefore keeps receiving pages until the last file reaches past its
            // bottom edge or a short page ends paging.
            snapshotFlow {
                val layoutInfo = filesListState.layoutInfo
                if (layoutInfo.totalItemsCount == 0) {
                    true
                } else {
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    val viewportHeight =
                        layoutInfo.viewportEndOffset + layoutInfo.viewportStartOffset
                    lastVisibleItem != null &&
                        lastVisibleItem.index == files.size - 1 &&
                        lastVisibleItem.offset + lastVisibleItem.size <=
                        viewportHeight
                }
            }.distinctUntilChanged().collect { hasSpaceLeft ->
                if (!hasSpaceLeft) return@collect
                // The same guards as in Documents mode: a running fetch, no more pages, the
                // initial load or an empty filtered list each skip the fetch.
                if (loadingMoreState.value || !hasMoreState.value) return@collect
                if (loadingState.value) return@collect
                if (filteredFiles.isEmpty()) return@collect
                // Taken before the suspending fetch, as in Documents mode, which also shows the
                // spinner row.
                loadingMoreState.value = true
                val pageSize = TranslationRemote.ANDROID_PAGE_SIZE
                if (BuildConfig.DEBUG) {
                    Log.d(
                        "VoicePickerPaging",
                        "top-up paged load: mode=${mode.name} query=\"$query\" " +
                            "loaded=${files.size} remoteTotal=${remoteTotalState.longValue}",
                    )
                }
                try {
                    when (mode) {
                        VoiceResourcePickerMode.Audio -> {
                            // At the folder list there is nothing to page. This return leaves the
                            // try block, so the finally below still clears loadingMoreState.
                            val folder = browsingFolderState.value ?: return@collect
                            // The local page size is passed explicitly and reused for the
                            // full-page test, so a page with fewer items ends paging for this
                            // folder and query.
                            val pageSizeAudio = LocalRecordingsRemote.LOCAL_LIST_PAGE_SIZE
                            val next =
                                LocalRecordingsRemote.fetchRecordingsInLocalFolderPage(
                                    context = context,
                                    localFolderId = folder.id,
                                    page = lastLoadedPageState.intValue + 1,
                                    query = query,
                                    pageSize = pageSizeAudio,
                                )
                            files.addAll(next)
                            lastLoadedPageState.intValue += 1
                            hasMoreState.value = next.size >= pageSizeAudio
                        }
                        VoiceResourcePickerMode.Documents -> {
                            val next =
                                TranslationRemote.fetchHistoryPage(
                                    context = context,
                                    page = lastLoadedPageState.intValue + 1,
                                    searchQuery = query,
                                )
                            files.addAll(next.map { it.toPickItem() })
                            lastLoadedPageState.intValue += 1
                            if (remoteTotalState.longValue >= 0L) {
                                hasMoreState.value =
                                    files.size.toLong() < remoteTotalState.longValue
                            } else {
                                hasMoreState.value = next.size >= pageSize
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "VoicePickerPaging",
                            "top-up paged error: mode=${mode.name} query=\"$query\" " +
                                "msg=${e.message ?: e::class.java.simpleName}",
                        )
                    }
                } finally {
                    loadingMoreState.value = false
                }
            }
        }
    }

    // Back press dismisses. Outside clicks are not handled by the popup itself; the full-size
    // scrim below takes those taps and calls onDismiss. With the platform default width off and
    // clipping disabled, the content can extend over the whole window.
    Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = onDismiss,
        properties =
            PopupProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                clippingEnabled = false,
            ),
    ) {
        val dialogBottomInset = rememberDialogBottomObstruction()
        // Its maxHeight caps the height of the sheet. The 45% black scrim fills the window and
        // dismisses on tap.
        BoxWithConstraints(
            modifier =
                with(UiUtil) {
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .noRippleClick(onClick = onDismiss)
                },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Only the top corners are rounded, for a sheet anchored at the bottom. imePadding
            // sits inside the 12 dp padding and adds the keyboard's height as extra bottom padding
            // within the sheet.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                        .background(backgroundColor)
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                        .imePadding(),
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    val leadingIcon =
                        when (mode) {
                            VoiceResourcePickerMode.Audio -> R.drawable.ic_music
                            VoiceResourcePickerMode.Documents -> R.drawable.ic_globe
                        }
                    Icon(
                        painter = painterResource(leadingIcon),
                        contentDescription = null,
                        tint = primary,
                        modifier = Modifier.size(22.dp),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Inside a folder, the header shows the folder's title instead of the mode
                    // title.
                    Text(
                        text = browsingFolderState.value?.title ?: headerTitle,
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The check button shows only if at least one selected key is new to the
                    // conversation and has a selectedByKey entry. With selectedKeys ["a","b"],
                    // conversation keys {"a"} and both keys mapped, "b" qualifies. If only "a"
                    // were selected, the button would stay hidden.
                    val canConfirmSelection =
                        selectedKeys.any { key ->
                            !conversationResourceKeys.contains(key) &&
                                selectedByKey.containsKey(key)
                        }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (canConfirmSelection) {
                            // onSelectionCommitted runs before onDismiss, so the commit sees
                            // selectedKeys and selectedByKey before any dismissal handling runs.
                            IconButton(
                                onClick = {
                                    onSelectionCommitted()
                                    onDismiss()
                                },
                                modifier = Modifier.size(40.dp),
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_check),
                                    contentDescription = null,
                                    tint = primary,
                                )
                            }
                        }
                        // Closing skips onSelectionCommitted. Selections already made stay in the
                        // caller's list and map, because nothing here clears them.
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.size(40.dp),
                        ) {
                            Box(
                                modifier =
                                    Modifier
                                        .size(32.dp)
                                        .background(
                                            color = iconButtonBackground,
                                            shape = RoundedCornerShape(Constants.CORNER_RADIOUS),
                                        ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_cancel),
                                    contentDescription = null,
                                    tint = textPrimary,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }
                }
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Constants.CORNER_RADIOUS))
                            .background(cardBackground)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_magnifying_glass),
                            contentDescription = null,
                            tint = priamryText,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .border(
                                        1.dp,
                                        primary.copy(alpha = 0.55f),
                                        RoundedCornerShape(8.dp),
                                    )
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            // The placeholder depends on the raw text, so typing only spaces hides
                            // it even though the trimmed query stays blank and nothing reloads.
                            if (searchQueryState.value.isEmpty()) {
                                Text(
                                    text = stringResource(searchPlaceholderRes),
                                    color = textSecondary,
                                    fontSize = 13.sp,
                                )
                            }
                            // Every keystroke writes the raw text, which refilters at once. Edits
                            // that change the trimmed text also restart the reset effect and reset
                            // paging.
                            BasicTextField(
                                value = searchQueryState.value,
                                onValueChange = { searchQueryState.value = it },
                                textStyle =
                                    TextStyle(
                                        color = textPrimary,
                                        fontSize = 13.sp,
                                    ),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                when (mode) {
                    VoiceResourcePickerMode.Audio -> {
                        // Loading takes precedence over an error, and an error over the list.
                        if (loadingState.value) {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 200.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                LoadingSpinner()
                            }
                        } else if (errorState.value != null) {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 200.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = errorState.value ?: "",
                                    color = textPrimary,
                                    fontSize = 14.sp,
                                )
                            }
                        } else {
                            // With no open folder, the folder list is shown. It does not use
                            // filesListState, the state the paging observers watch.
                            val folderFeel = browsingFolderState.value
                            if (folderFeel == null) {
                                LazyColumn(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentPadding = listContentPadding,
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Rows are keyed by folder id. LazyColumn needs unique keys,
                                    // so two folders with the same id in one list would fail at
                                    // runtime.
                                    items(
                                        filteredFolders.size,
                                        key = { filteredFolders[it].id },
                                    ) {
                                        val folder = filteredFolders[it]
                                        LocalResourceFolderRow(
                                            folder = folder,
                                            onClick = { browsingFolderState.value = folder },
                                        )
                                    }
                                    // The empty message appears both when there are no folders and
                                    // when the search matches none.
                                    if (filteredFolders.isEmpty()) {
                                        item {
                                            Text(
                                                text = stringResource(emptyFolderRes),
                                                color = textSecondary,
                                                fontSize = 13.sp,
                                                modifier = Modifier.padding(12.dp),
                                            )
                                        }
                                    }
                                }
                            } else {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Going back clears the open folder. The reset effect then
                                    // reloads the folder list, and the current query is kept.
                                    IconButton(
                                        onClick = { browsingFolderState.value = null },
                                    ) {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_arrow_back),
                                            contentDescription = null,
                                            tint = textPrimary,
                                        )
                                    }
                                }
                                // The file list is bound to filesListState, so the Audio paging
                                // observers read this list's layout.
                                LazyColumn(
                                    modifier = Modifier.fillMaxWidth(),
                                    state = filesListState,
                                    contentPadding = listContentPadding,
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    items(
                                        filteredFiles,
                                        key = { it.key() },
                                    ) { item ->
                                        val key = item.key()
                                        // Items already in the conversation show as selected and
                                        // dimmed and can't be toggled. A recording item also needs
                                        // an id above 0 to be toggled, while other types only need
                                        // to be new to the conversation; a recording with id 0
                                        // stays unselectable.
                                        val alreadyInConversation = key in conversationResourceKeys
                                        val selected = key in selectedKeys || alreadyInConversation
                                        val canToggle =
                                            !alreadyInConversation && (item.type != "recording" || item.id > 0L)
                                        Box(
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .alpha(if (alreadyInConversation) 0.38f else 1f),
                                        ) {
                                            // The recording title is cleaned once, for display and
                                            // for the selection entry: a null or blank title
                                            // becomes null, and any other title goes through
                                            // FileUtils.stripFilenameExtension. The file name goes
                                            // through the same call in the copy handed to the row.
                                            if (item.recording != null) {
                                                val rec = item.recording
                                                val recTitleClean =
                                                    rec.title?.takeIf { it.isNotBlank() }?.let {
                                                        FileUtils.stripFilenameExtension(it)
                                                    }
                                                val recConversationRef =
                                                    rec.copy(
                                                        fileName =
                                                            FileUtils.stripFilenameExtension(
                                                                rec.fileName,
                                                            ),
                                                        title = recTitleClean,
                                                    )
                                                // A tap toggles the item, while a long press only
                                                // selects it and never deselects. Both write the key
                                                // and its RealtimeVoiceSelectedResource together,
                                                // keeping selectedKeys and selectedByKey in step,
                                                // which canConfirmSelection relies on.
                                                RecordingRow(
                                                    recording = recConversationRef,
                                                    isSelected = selected,
                                                    isSelectionMode = true,
                                                    isCloudRecording = isCloudRecording(context, rec),
                                                    null,
                                                    onClick = {
                                                        if (!canToggle) {
                                                            return@RecordingRow
                                                        }
                                                        if (key in selectedKeys) {
                                                            selectedKeys.remove(key)
                                                            selectedByKey.remove(key)
                                                        } else {
                                                            selectedKeys.add(key)
                                                            // The entry carries both the local recording id and
                                                            // the item's remote id. Its title falls back to the
                                                            // cleaned file name when the cleaned title is null.
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "recording",
                                                                    localRecordingId = rec.id,
                                                                    title =
                                                                        recTitleClean
                                                                            ?: recConversationRef.fileName,
                                                                    remoteResourceId = item.remoteResourceId,
                                                                )
                                                        }
                                                    },
                                                    onLongClick = {
                                                        if (!canToggle) {
                                                            return@RecordingRow
                                                        }
                                                        if (key !in selectedKeys) {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "recording",
                                                                    localRecordingId = rec.id,
                                                                    title =
                                                                        recTitleClean
                                                                            ?: recConversationRef.fileName,
                                                                    remoteResourceId = item.remoteResourceId,
                                                                )
                                                        }
                                                    },
                                                )
                                            } else if (item.translation != null) {
                                                // Translation entries get the type "translation",
                                                // the item's remote id and its title, with no local
                                                // recording id. As for recordings, a tap toggles and
                                                // a long press only selects.
                                                TranslationHistoryRow(
                                                    translation = item.translation,
                                                    isSelected = selected,
                                                    isSelectionMode = true,
                                                    onClick = {
                                                        if (!canToggle) {
                                                            return@TranslationHistoryRow
                                                        }
                                                        if (key in selectedKeys) {
                                                            selectedKeys.remove(key)
                                                            selectedByKey.remove(key)
                                                        } else {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "translation",
                                                                    remoteResourceId =
                                                                        item.remoteResourceId,
                                                                    title = item.title,
                                                                )
                                                        }
                                                    },
                                                    onLongClick = {
                                                        if (!canToggle) {
                                                            return@TranslationHistoryRow
                                                        }
                                                        if (key !in selectedKeys) {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "translation",
                                                                    remoteResourceId =
                                                                        item.remoteResourceId,
                                                                    title = item.title,
                                                                )
                                                        }
                                                    },
                                                )
                                            } else {
                                                // Items with neither a recording nor a translation
                                                // are drawn as a plain titled card. A tap toggles a
                                                // "chat" entry, and there is no long-press action.
                                                Box(
                                                    modifier =
                                                        with(UiUtil) {
                                                            Modifier
                                                                .fillMaxWidth()
                                                                .background(
                                                                    cardBackground,
                                                                    RoundedCornerShape(12.dp),
                                                                ).noRippleClick {
                                                                    if (!canToggle) {
                                                                        return@noRippleClick
                                                                    }
                                                                    if (key in selectedKeys) {
                                                                        selectedKeys.remove(key)
                                                                        selectedByKey.remove(key)
                                                                    } else {
                                                                        selectedKeys.add(key)
                                                                        selectedByKey[key] =
                                                                            RealtimeVoiceSelectedResource(
                                                                                resourceType = "chat",
                                                                                remoteResourceId =
                                                                                    item.remoteResourceId,
                                                                                title = item.title,
                                                                            )
                                                                    }
                                                                }
                                                        }.padding(14.dp),
                                                ) {
                                                    Text(
                                                        text = item.title,
                                                        color = textPrimary,
                                                        fontSize = 14.sp,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // A spinner row shows while a page fetch runs. It sits after
                                    // the file rows and goes away once the finally block of the
                                    // fetch clears the flag.
                                    if (loadingMoreState.value) {
                                        item {
                                            Box(
                                                modifier =
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 8.dp),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                LoadingSpinner()
                                            }
                                        }
                                    }
                                    // Shown once loading ends if the filter leaves no files,
                                    // including a folder with no recordings.
                                    if (filteredFiles.isEmpty()) {
                                        item {
                                            Text(
                                                text = "No results found",
                                                color = textSecondary,
                                                fontSize = 13.sp,
                                                modifier = Modifier.padding(12.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Documents mode has no folder level. After the same loading and error states,
                    // the history is listed directly, bound to filesListState.
                    VoiceResourcePickerMode.Documents -> {
                        if (loadingState.value) {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 200.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                LoadingSpinner()
                            }
                        } else if (errorState.value != null) {
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 200.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = errorState.value ?: "",
                                    color = textPrimary,
                                    fontSize = 14.sp,
                                )
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth(),
                                state = filesListState,
                                contentPadding = listContentPadding,
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(
                                    filteredFiles,
                                    key = { it.key() },
                                ) { item ->
                                    val key = item.key()
                                    val alreadyInConversation = key in conversationResourceKeys
                                    val selected = key in selectedKeys || alreadyInConversation
                                    // The same toggle rules as in the folder view: an item is
                                    // locked when it is already in the conversation, and recording
                                    // items need an id above 0.
                                    val canToggle =
                                        !alreadyInConversation && (item.type != "recording" || item.id > 0L)
                                    Box(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .alpha(if (alreadyInConversation) 0.38f else 1f),
                                    ) {
                                        // Checks a recording first, then a translation, and
                                        // otherwise falls back to a plain card, in the same order
                                        // as the Audio branch.
                                        when {
                                            item.recording != null -> {
                                                val rec = item.recording
                                                val recTitleClean =
                                                    rec.title?.takeIf { it.isNotBlank() }?.let {
                                                        FileUtils.stripFilenameExtension(it)
                                                    }
                                                val recConversationRef =
                                                    rec.copy(
                                                        fileName =
                                                            FileUtils.stripFilenameExtension(
                                                                rec.fileName,
                                                            ),
                                                        title = recTitleClean,
                                                    )
                                                RecordingRow(
                                                    recording = recConversationRef,
                                                    isSelected = selected,
                                                    isSelectionMode = true,
                                                    isCloudRecording = isCloudRecording(context, rec),
                                                    null,
                                                    onClick = {
                                                        if (!canToggle) {
                                                            return@RecordingRow
                                                        }
                                                        if (key in selectedKeys) {
                                                            selectedKeys.remove(key)
                                                            selectedByKey.remove(key)
                                                        } else {
                                                            selectedKeys.add(key)
                                                            // The same entry as in the Audio view: local id,
                                                            // remote id, and the cleaned title or, failing that,
                                                            // the cleaned file name.
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "recording",
                                                                    localRecordingId = rec.id,
                                                                    title =
                                                                        recTitleClean
                                                                            ?: recConversationRef.fileName,
                                                                    remoteResourceId = item.remoteResourceId,
                                                                )
                                                        }
                                                    },
                                                    onLongClick = {
                                                        if (!canToggle) {
                                                            return@RecordingRow
                                                        }
                                                        if (key !in selectedKeys) {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "recording",
                                                                    localRecordingId = rec.id,
                                                                    title =
                                                                        recTitleClean
                                                                            ?: recConversationRef.fileName,
                                                                    remoteResourceId = item.remoteResourceId,
                                                                )
                                                        }
                                                    },
                                                )
                                            }
                                            item.translation != null ->
                                                TranslationHistoryRow(
                                                    translation = item.translation,
                                                    isSelected = selected,
                                                    isSelectionMode = true,
                                                    onClick = {
                                                        if (!canToggle) {
                                                            return@TranslationHistoryRow
                                                        }
                                                        if (key in selectedKeys) {
                                                            selectedKeys.remove(key)
                                                            selectedByKey.remove(key)
                                                        } else {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "translation",
                                                                    remoteResourceId =
                                                                        item.remoteResourceId,
                                                                    title = item.title,
                                                                )
                                                        }
                                                    },
                                                    onLongClick = {
                                                        if (!canToggle) {
                                                            return@TranslationHistoryRow
                                                        }
                                                        if (key !in selectedKeys) {
                                                            selectedKeys.add(key)
                                                            selectedByKey[key] =
                                                                RealtimeVoiceSelectedResource(
                                                                    resourceType = "translation",
                                                                    remoteResourceId =
                                                                        item.remoteResourceId,
                                                                    title = item.title,
                                                                )
                                                        }
                                                    },
                                                )
                                            else ->
                                                Box(
                                                    modifier =
                                                        with(UiUtil) {
                                                            // The fallback card's tap toggles a "chat" entry
                                                            // with the item's remote id and title, and removes
                                                            // both key and entry when deselecting.
                                                            Modifier
                                                                .fillMaxWidth()
                                                                .background(
                                                                    cardBackground,
                                                                    RoundedCornerShape(12.dp),
                                                                ).noRippleClick {
                                                                    if (!canToggle) {
                                                                        return@noRippleClick
                                                                    }
                                                                    if (key in selectedKeys) {
                                                                        selectedKeys.remove(key)
                                                                        selectedByKey.remove(key)
                                                                    } else {
                                                                        selectedKeys.add(key)
                                                                        selectedByKey[key] =
                                                                            RealtimeVoiceSelectedResource(
                                                                                resourceType = "chat",
                                                                                remoteResourceId =
                                                                                    item.remoteResourceId,
                                                                                title = item.title,
                                                                            )
                                                                    }
                                                                }
                                                        }.padding(14.dp),
                                                ) {
                                                    Text(
                                                        text = item.title,
                                                        color = textPrimary,
                                                        fontSize = 14.sp,
                                                    )
                                                }
                                        }
                                    }
                                }
                                // The spinner row for a running history page fetch, cleared
                                // together with loadingMoreState.
                                if (loadingMoreState.value) {
                                    item {
                                        Box(
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 8.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            LoadingSpinner()
                                        }
                                    }
                                }
                                // Shown when the loaded history, after the title filter, is empty.
                                if (filteredFiles.isEmpty()) {
                                    item {
                                        Text(
                                            text = "No results found",
                                            color = textSecondary,
                                            fontSize = 13.sp,
                                            modifier = Modifier.padding(12.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
