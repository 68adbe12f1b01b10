/*
 * Fetches a folder's cloud file list by the folder's group code, then maps the items, labels each
 * with the local folder name and syncs them into the repository.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.ui.mapCloudItems
import com.example.dymestyandroid.ui.syncNow

internal suspend fun FolderRecordingsViewModel.syncFolderItems(uid: Int, folderName: String) {
    val targetEnt = repo.listFolders(uid).firstOrNull { it.name == folderName }
    // Any failure becomes an empty list, so the sync is skipped rather than thrown; a folder
    // missing locally passes a null group code.
    val cloudItems = runCatching { service.files(uid, targetEnt?.groupCode).handle().data.orEmpty() }.getOrElse { emptyList() }
    if (cloudItems.isNotEmpty()) {
        val itemsWithFolder = mapCloudItems(cloudItems).map { it.copy(groupName = folderName) }
        syncNow(uid, repo, itemsWithFolder)
    }
}
