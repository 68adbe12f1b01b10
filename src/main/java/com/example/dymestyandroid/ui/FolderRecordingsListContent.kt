/*
 * Renders the body of a folder's recordings screen inside a Column, picking one of four states in
 * priority order: a loading placeholder, remote search hits, an empty message, or the recordings
 * list. Every branch uses weight(1f), so it fills whatever height the column leaves. Selection is
 * shared through two MutableState objects that the row click handlers read and update, while rows
 * show the snapshot taken at composition. Paging flags and the list state come from the caller;
 * this code only draws a footer for them.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

@Composable
internal fun ColumnScope.FolderRecordingsListContent(
    loading: Boolean,
    inRemoteSearch: Boolean,
    remoteHits: List<UserContentSearchHitItemResp>?,
    hitsListLoading: Boolean,
    vm: TranslationFolderRecordingsViewModel,
    context: Context,
    navController: NavHostController,
    items: List<TranslationHistoryItemDto>,
    displayItems: List<TranslationHistoryItemDto>,
    listState: LazyListState,
    hasMore: Boolean,
    loadingMore: Boolean,
    selected: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
) {
    when {
        // Loading is ignored during a remote search, so search results stay visible while the
        // folder is still loading.
        loading && !inRemoteSearch -> {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                FullScreenLoading()
            }
        }
        inRemoteSearch -> {
            // A null hit list is shown as an empty one; whether it is still loading is passed
            // separately through hitsListLoading.
            val hits = remoteHits ?: emptyList()
            ContentSearchHitsList(
                hits = hits,
                loading = hitsListLoading,
                titleOnlyBody = false,
                onHitClick = { hit, field ->
                    if (vm.ensureNetworkForOpenHistory()) {
                        openTranslationHistoryFromSearchHit(context, navController, hit, items)
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        // This check runs on displayItems before the positive-id filter below. If every item has
        // id 0 or less, an empty list is drawn instead of this message.
        displayItems.isEmpty() -> {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.translation_no_folder),
                    color = textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
        else -> {
            AppLazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only items with a positive id are listed
                val displayed = displayItems.filter { it.id > 0L }
                // Rows are keyed by recording id, so Compose keeps each row's state when items
                // shift position.
                items(displayed.size, key = { displayed[it].id }) { idx ->
                    val item = displayed[idx]
                    // The stripped name is only for display; the click handlers still receive the
                    // original item.
                    val displayItem = item.copy(fileName = stripFileSuffixForDisplay(item.fileName))
                    // Duration is in seconds and is turned into milliseconds, so 75 becomes 75000.
                    // A null or non-positive duration gives 0 ms and the text "0".
                    val durationMs = (item.duration ?: 0).coerceAtLeast(0) * 1000L
                    val durationText =
                        if ((item.duration ?: 0) > 0) formatDurationCompact(durationMs) else "0"
                    val isSelected = selected.value.contains(item.id)
                    val inSelectionMode = selectionMode.value
                    // The handler is rebuilt when the item, the destination or the duration text
                    // changes. The selection states are passed as MutableState objects, so the
                    // handler can read their current values without being a key.
                    val onOpen = remember(item, vm, context, navController, durationText) {
                        recordingRowClickAction(
                            rec = item,
                            vm = vm,
                            ctx = context,
                            navController = navController,
                            durTextForNav = durationText,
                            selectionMode = selectionMode,
                            selected = selected,
                        )
                    }
                    // Only the item is a key, because the selection states are the same objects on
                    // every recomposition.
                    val onLong = remember(item) {
                        recordingRowLongClickAction(item, selectionMode, selected)
                    }
                    TranslationHistoryRow(
                        item = displayItem,
                        isSelected = isSelected,
                        showSelector = inSelectionMode,
                        onClick = onOpen,
                        onLongPress = onLong,
                    )
                }
                // The footer stays while more pages exist, but the spinner appears only during an
                // actual load. Otherwise it is an empty padded box.
                if (hasMore || loadingMore) {
                    // A fixed string key cannot collide with the Long ids used by the recording
                    // rows.
                    item(key = "translation_history_load_more_footer") {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (loadingMore) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
