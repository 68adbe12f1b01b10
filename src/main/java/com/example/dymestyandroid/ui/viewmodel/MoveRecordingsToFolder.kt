/*
 * Moves the selected recordings into the target folder in one batch call, then recomputes stored
 * file counts for both the source and target folders.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun FolderRecordingsViewModel.moveRecordingsToFolder(
    selectedIds: Set<Long>,
    normalizedTarget: String,
    uid: Int,
    currentFolder: String
) {
    repo.moveToFolderBatch(selectedIds, normalizedTarget)
    repo.syncFolderFileCountsFromLocal(uid, listOf(currentFolder, normalizedTarget))
}
