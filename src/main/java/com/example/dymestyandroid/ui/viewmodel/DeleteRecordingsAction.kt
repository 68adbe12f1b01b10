/*
 * Deletes the selected recordings one at a time, then recounts that folder's file totals from
 * local data so they reflect the deletions.
 */
package com.example.dymestyandroid.ui.viewmodel

private class DeleteRecordingsAction(
    private val selectedIds: Set<Long>,
    private val model: FolderRecordingsViewModel,
    private val uid: Int,
    private val folderName: String
) {

    suspend fun run() {
        selectedIds.forEach { id -> model.repo.deleteById(id) }
        model.repo.syncFolderFileCountsFromLocal(uid, folderNames = listOf(folderName))
    }
}
