/*
 * Moves selected translation histories to another folder optimistically: the items leave the UI
 * list and their cached folder ids change before the network batch runs, and afterwards only the
 * ids whose move failed are put back. Cache writes and the batch run on Dispatchers.IO, while
 * state updates and snackbars run in the caller's context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.storage.FolderLocalMutations

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TranslationFolderRecordingsViewModel.moveHistories(
    selectedIds: Set<Long>,
    targetFolderId: Long?
) {
    // Ids of zero or below are dropped, so an empty result returns before any state changes.
    val ids = selectedIds.filter { it > 0L }.distinct()
    if (ids.isEmpty()) return
    val selectedSet = ids.toSet()
    // This snapshot is taken before the list is filtered, and it is the only source for restoring
    // failed items.
    val removed = _uiState.value.items.filter { it.id in selectedSet }
    FolderLocalMutations.markTranslationFolderMoves(ids)
    setState { it.copy(items = it.items.filterNot { item -> item.id in selectedSet }) }

    withContext(Dispatchers.IO) {
        updateCacheFolderIds(selectedSet, targetFolderId)
    }
    FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)

    val results = withContext(Dispatchers.IO) {
        MoveHistoriesBatch(ids, this@moveHistories, targetFolderId)()
    }
    val failedIds = results.filterNot { it.success }.map { it.id }.toSet()
    // When several moves fail, the snackbar shows the last failure's message, or a generic string
    // if that message is blank.
    val failureMessage = results.lastOrNull { !it.success }?.message.orEmpty()
    if (failedIds.isNotEmpty()) {
        // Put back the items whose move failed
        val restoredItems = removed.filter { it.id in failedIds }
        withContext(Dispatchers.IO) { revertCacheFolderIds(failedIds, removed) }
        FolderLocalMutations.clearTranslationFolderMoves(failedIds)
        setState { it.copy(items = dedupeById(it.items + restoredItems)) }
        FolderCatalogEvents.notify(FolderCatalogRefreshKind.TranslationCounts)
    }
    setState { it.copy(moveTargets = emptyList()) }

    if (failedIds.isEmpty()) {
        emitSnackbar(context.getString(R.string.file_prompt))
    } else {
        val message = failureMessage.ifBlank {
            context.getString(R.string.common_request_failed)
        }
        emitSnackbar(message)
    }
}
