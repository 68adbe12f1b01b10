/*
 * Aggregates all remote translation-history pages starting from a first page that was already
 * fetched, merges the result with the cached list, pushes the merged list and its per-folder
 * counts into the UI state, then saves the list on the IO dispatcher.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun RecordTabViewModel.fullSyncTranslationHistory(
    scope: CoroutineScope,
    firstPage: List<TranslationHistoryItemDto>,
    totalHint: Long,
    pageSize: Int,
    cachedHist: List<TranslationHistoryItemDto>,
    uid: Int,
    appCtx: Context,
    uidL: Long,
) {
    try {
        val agg = aggregateTranslationHistoryAllPagesRemote(
            firstPageRecords = firstPage,
            totalHint = totalHint,
            requestedPageSize = pageSize,
        )
        // Stops before touching state or disk if the scope was cancelled during the remote fetch.
        if (!scope.isActive) return
        val mergedHist = TranslationListCache.replaceHistoriesWithRemoteAuthority(cachedHist, agg.allRemoteRecords)
        val (fc, uf) = folderCountsFromHistoryList(mergedHist)
        _uiState.value = _uiState.value.copy(
            translationHistoryCountByFolderId = fc,
            translationHistoryNullFolderCount = uf,
            translationHistories = mergedHist,
        )
        withContext(Dispatchers.IO) {
            TranslationListCache.saveHistories(appCtx, uidL, mergedHist)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general catch below does not log it as a sync failure.
        throw e
    } catch (e: Exception) {
        // Other failures are logged and swallowed, and nothing here retries them.
        Timber.tag("RecordTabViewModel").e(e, "%s", "translation history full sync failed uid=$uid")
    }
}
