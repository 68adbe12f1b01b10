/*
 * Runs three IO tasks at once inside coroutineScope: a default-folder check, a load of every
 * folder page, and the first history page. It returns the folder result paired with that page. An
 * exception from the folder tasks cancels the others and propagates.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.TranslationPageResponse
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads folders and the first history page in parallel while making sure the default folder exists.
suspend fun RecordTabViewModel.loadTranslationHistoryTab(uid: Int): Pair<Triple<List<TranslationFolderDto>, Boolean, String?>, ApiResponse<TranslationPageResponse<TranslationHistoryItemDto>>?> = coroutineScope {
    val ensure = async(Dispatchers.IO) { ensureTranslationDefaultFolderExists(uid) }
    val foldersDef = async(Dispatchers.IO) { fetchTranslationFoldersAllPages(20) }
    val histDef =
        async(Dispatchers.IO) {
            // runCatching turns any failure of the history request into a null page, so callers
            // must handle null and this failure does not cancel the folder loads.
            runCatching {
                handle(
                    service.listTranslationHistories(
                        TranslationHistoryListReq(1, 20, null)
                    )
                )
            }.getOrNull()
        }
    val folders = foldersDef.await()
    val historyPage = histDef.await()
    // Awaiting here means the function returns only after the default-folder check finishes, even
    // though its result is discarded.
    ensure.await()
    folders to historyPage
}
