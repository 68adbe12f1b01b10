/*
 * Turns each true signal from a flow into a fetch of the next page of the browsed translation
 * folder, then writes the result back into shared Compose state. The checks in emit read the
 * folder, search text, paging counters and loading flags. When all pass, loadingMore stays raised
 * for the fetch. The list and counters are then replaced so the next signal continues from the new
 * page.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page of the browsed translation folder when the list signals it reached its end.
internal class NextPageCollector(
    private val context: Context,
    private val files: SnapshotStateList<VoiceResourcePickItem>,
    private val browsingFolder: MutableState<VoiceResourceFolderItem?>,
    private val searchQuery: MutableState<String>,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val lastLoadedPage: MutableIntState,
    private val remoteTotal: MutableLongState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val folder = browsingFolder.value ?: return
        val translationFolderId = folder.translationFolderId ?: return
        // Paging is disabled while a search is active.
        if (searchQuery.value.trim().isNotEmpty()) return
        if (!value || !hasMore.value || loadingMore.value || loading.value) return
        // A page number of zero or below means no first page has been recorded, so there is
        // nothing to continue from.
        if (lastLoadedPage.intValue <= 0) return
        loadingMore.value = true
        val next = AssistantVoiceResourceCache.loadTranslationFilesNextPage(
            context,
            translationFolderId,
            files.toList(),
            lastLoadedPage.intValue,
            remoteTotal.longValue
        )
        // Afterwards files holds exactly next.items, because the loader's result, built from the
        // current list passed in, defines the whole list.
        files.clear()
        files.addAll(next.items)
        hasMore.value = next.hasMore
        lastLoadedPage.intValue = next.lastLoadedPage
        remoteTotal.longValue = next.remoteTotal
        loadingMore.value = false
    }
}
