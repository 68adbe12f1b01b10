/*
 * Asks the server to create a folder with parent id 0, then stores it in the local repository on
 * the IO dispatcher, and runs the optional callback on the caller's context afterwards.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FolderRecordingsViewModel.createFolderInBackground(targetName: String, uid: Int, onDone: (() -> Unit)?) {
    withContext(Dispatchers.IO) {
        // Any exception from the request or handle() becomes a null response, so a failed call
        // still produces a folder, stored locally only.
        val resp = runCatching {
            service.createFolder(UserFolderCreateReq(groupName = targetName, parentId = 0))
                .handle()
        }.getOrNull()

        val groupCode = resp?.takeIf { it.code == 200 }?.data?.groupCode
        // Falls back to the current time when the response is missing or not 200, or when parsing
        // its timestamp yields null.
        val createdAt = resp?.takeIf { it.code == 200 }
            ?.let { parseFolderCreatedAtToMillis(it.data?.createdAt) }
            ?: System.currentTimeMillis()

        // Without a server code the folder is created locally; with one it is stored as synced.
        if (groupCode.isNullOrBlank()) {
            repo.createFolder(uid = uid, name = targetName)
        } else {
            repo.createFolderFromEntity(
                FolderEntity(
                    name = targetName,
                    uid = uid,
                    groupCode = groupCode,
                    syncStatus = SyncStatus.SYNCED,
                    serverCreatedAt = createdAt,
                )
            )
        }
    }
    onDone?.invoke()
}
