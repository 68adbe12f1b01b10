/*
 * Deletes the selected histories: it keeps distinct positive ids and asks the server on the IO
 * dispatcher. Only on code 200 does it prune UI state, remove local copies, signal a count
 * refresh, show a snackbar and reload the folder. Otherwise it reports the failure.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteHistoriesCoroutine(
    private val viewModel: TranslationFolderRecordingsViewModel,
    private val selectedIds: Set<Long>,
    private val translationFolderId: Long,
) {

    suspend operator fun invoke() {
        // For {0, 5, 5} this yields [5]; if nothing is left, no request is sent.
        val ids = selectedIds.filter { it > 0L }.distinct()
        if (ids.isEmpty()) return
        val idSet = ids.toSet()

        val resp = withContext(Dispatchers.IO) {
            viewModel.requestRemoveHistories(ids)
        }

        val code = resp?.code
        if (code == 200) {
            viewModel.setState {
                it.copy(items = it.items.filter { item -> item.id !in idSet })
            }
            withContext(Dispatchers.IO) {
                viewModel.removeHistories(ids)
            }
            FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)
            viewModel.emitSnackbar(viewModel.context.getString(R.string.file_prompt))
            viewModel.loadInitial(translationFolderId)
        } else {
            // A blank or missing server message falls back to the generic failure string.
            viewModel.emitSnackbar(
                resp?.message?.takeIf { it.isNotBlank() } ?: viewModel.context.getString(R.string.common_request_failed)
            )
        }
    }
}
