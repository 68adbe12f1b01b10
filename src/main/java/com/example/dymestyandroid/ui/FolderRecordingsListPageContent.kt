/*
 * Renders the body of a folder's recordings page inside a Column. It picks one of four states from
 * its constructor values: a loading placeholder, a remote search-hit list, an empty-folder
 * message, or a keyed lazy list of recording rows. The selection set and selection-mode flag are
 * MutableState objects shared with the caller, so changes made from rows are seen outside. Content
 * must be called from a ColumnScope because every branch uses weight(1f) to take the remaining
 * height.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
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
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.state.FullScreenLoading
import com.example.dymestyandroid.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FolderRecordingsListPageContent(
    private val loading: Boolean,
    private val inRemoteSearch: Boolean,
    private val remoteHits: List<UserContentSearchHitItemResp>?,
    private val hitsListLoading: Boolean,
    private val titleOnlyRecording: Boolean,
    private val scope: CoroutineScope,
    private val items: List<RecordingEntity>,
    private val uid: Int,
    private val repo: RecordingRepository,
    private val ctx: Context,
    private val navController: NavHostController,
    private val displayItems: List<RecordingEntity>,
    private val listState: LazyListState,
    private val downloadProgressById: Map<Long, Int>,
    private val selected: MutableState<Set<Long>>,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        when {
            // The local loading placeholder appears only outside remote search; during a search
            // the hits list shows its own hitsListLoading state, so a local load never hides
            // search results.
            loading && !inRemoteSearch -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) { FullScreenLoading() }
            }

            // This branch comes before the emptiness check, so an empty folder still shows search
            // hits while a remote search is active.
            inRemoteSearch -> {
                // The click handler is remembered on scope, items, uid, repo, ctx and
                // navController, so it is rebuilt only when one of these changes; a null
                // remoteHits is shown as an empty list.
                ContentSearchHitsList(
                    hits = remoteHits ?: emptyList(),
                    loading = hitsListLoading,
                    titleOnlyBody = titleOnlyRecording,
                    onHitClick = remember(scope, items, uid, repo, ctx, navController) {
                        { hit, resp ->
                            scope.launch {
                                openSearchHit(hit, items, uid, repo, resp, ctx, navController)
                            }
                            // launch returns a Job, so the explicit Unit makes the lambda return
                            // Unit instead; the click returns at once while openSearchHit runs in
                            // the launched coroutine.
                            Unit
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }

            // Emptiness is judged on displayItems, not items, so the message shows whenever
            // displayItems is empty, even if items has entries.
            displayItems.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(id = R.string.record_no_folder),
                        color = textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }

            else -> {
                val contentPadding = PaddingValues(horizontal = 12.dp)
                val listArrangement = Arrangement.spacedBy(10.dp)
                // The content lambda is remembered on displayItems, ctx, downloadProgressById and
                // navController only; selected and selectionMode are passed as the same
                // MutableState objects each time, so a change to their values does not require
                // rebuilding the lambda.
                AppLazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = contentPadding,
                    verticalArrangement = listArrangement,
                    content = remember(
                        displayItems,
                        ctx,
                        downloadProgressById,
                        navController,
                    ) {
                        {
                            // Rows are keyed by recording id so scroll position and row state
                            // follow the recording when the list changes; ids must be unique in
                            // displayItems, since Compose throws on duplicate keys.
                            items(
                                count = displayItems.size,
                                key = { index -> displayItems[index].id },
                            ) { index ->
                                FolderRecordingsRowItem(
                                    displayItems,
                                    ctx,
                                    downloadProgressById,
                                    navController,
                                    selected,
                                    selectionMode,
                                )(this, index)
                            }
                        }
                    },
                )
            }
        }
    }
}
