/*
 * Deletes each selected recording by id, then recounts that folder's files from local data.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun FolderRecordingsViewModel.deleteRecordingsAndSync(
    selectedIds: Set<Long>,
    uid: Int,
    folderName: String,
) {
    selectedIds.forEach { recordingId -> repo.deleteById(recordingId) }
    repo.syncFolderFileCountsFromLocal(uid, listOf(folderName))
}
