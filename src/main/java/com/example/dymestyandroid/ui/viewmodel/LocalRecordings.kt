/*
 * Reads one folder's recordings for a user from the repository after making sure system folders
 * exist, then filters them through dedupeRecordingsById.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

internal suspend fun FolderRecordingsViewModel.localRecordings(uid: Int, folderName: String): List<RecordingEntity> {
    repo.ensureSystemFolders(uid)
    return dedupeRecordingsById(repo.listByFolder(uid, folderName))
}
