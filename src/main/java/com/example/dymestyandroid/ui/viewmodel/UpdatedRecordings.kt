/*
 * Returns a user's recordings for one folder by delegating straight to listFolderFromDb, adding no
 * filtering of its own.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

internal suspend fun FolderRecordingsViewModel.updatedRecordings(uid: Int, folderName: String): List<RecordingEntity> {
    return listFolderFromDb(uid, folderName)
}
