/*
 * Moves selected translation histories into a folder optimistically. The items leave the list and
 * the local store first, then each id is sent to the server, and only the failed ones are
 * restored. Count refresh events fire after the local move and again after any rollback.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryMoveReq
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.FolderLocalMutations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TranslationFolderRecordingsViewModel.moveHistoryPageToFolder(
    selectedIds: Set<Long>,
    targetFolderId: Long?
) {
    // Ids of zero or below and repeats are dropped; if none remain, the non-local return leaves
    // the function before any state or storage changes.
    selectedIds.filter { it > 0L }
        .distinct()
        .ifEmpty { return }
        .also { idList ->
            class MoveResult(val id: Long, val success: Boolean, val message: String?)

            val idSet = idList.toSet()
            // The snapshot is taken before removal, so failed items can be put back with their
            // original fields.
            val originalItems = _uiState.value.items.filter { it.id in idSet }
            FolderLocalMutations.markTranslationFolderMoves(idList)
            // Remove the items from the list right away; failed moves are put back below
            setState { s -> s.copy(items = s.items.filterNot { it.id in idSet }) }
            withContext(Dispatchers.IO) {
                moveHistoriesLocally(this@moveHistoryPageToFolder, idSet, targetFolderId)
            }
            FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)

            val results = withContext(Dispatchers.IO) {
                // One request is sent per id, in order; each failure is caught on its own id, so
                // later ids are still tried.
                idList.map { id ->
                    try {
                        val resp = service.moveTranslationHistory(
                            TranslationHistoryMoveReq(
                                id = id,
                                recordingId = id,
                                folderId = targetFolderId
                            )
                        )
                        // Both 0 and 200 count as success; for example, code 500 records a failure
                        // carrying the server message.
                        if (resp.code != 0 && resp.code != 200) {
                            MoveResult(id, false, resp.msg)
                        } else {
                            MoveResult(id, true, "")
                        }
                    } catch (e: Exception) {
                        MoveResult(id, false, e.localizedMessage)
                    }
                }
            }
            val failedIds = results.filter { !it.success }.map { it.id }.toSet()
            // Only the last failure's message is shown; a null or blank one falls back to the
            // generic string.
            val err = results.lastOrNull { !it.success }?.message.orEmpty()

            if (failedIds.isNotEmpty()) {
                val rollbackItems = originalItems.filter { it.id in failedIds }
                withContext(Dispatchers.IO) {
                    rollbackMoves(this@moveHistoryPageToFolder, failedIds, originalItems)
                }
                FolderLocalMutations.clearTranslationFolderMoves(failedIds)
                setState { s ->
                    s.copy(items = dedupeById(s.items + rollbackItems))
                }
                FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)
            }

            // Selection is cleared whether or not any move failed.
            setState { it.copy(selectionMode = false, selectedItems = emptyList()) }
            if (failedIds.isNotEmpty()) {
                showToast(err.ifBlank { context.getString(R.string.common_request_failed) })
            }
        }
}
