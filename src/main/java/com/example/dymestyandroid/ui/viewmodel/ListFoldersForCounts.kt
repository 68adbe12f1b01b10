/*
 * Fetches the folder list for a user id by delegating to the view model's repository.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.FolderEntity

suspend fun listFoldersForCounts(
    model: RecordTabViewModel,
    uid: Int,
): List<FolderEntity> = model.repo.listFolders(uid)
