/*
 * Marks a user's folder as SYNCED in the repository, storing its group code and the current
 * wall-clock time in milliseconds.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.SyncStatus

internal suspend fun FolderRecordingsViewModel.updateFolderSyncStatus(
    normalizedTarget: String,
    uid: Int,
    targetGroupCode: String?
) {
    repo.updateFolderSyncStatus(
        normalizedTarget,
        uid,
        targetGroupCode,
        SyncStatus.SYNCED,
        System.currentTimeMillis()
    )
}
