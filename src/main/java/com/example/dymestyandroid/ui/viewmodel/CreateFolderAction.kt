/*
 * Creates a user folder by asking the server first and then storing the result locally. A 200
 * response with a non-blank group code is stored as an already synced folder, using the server's
 * creation time. Any other response code, a missing or blank code, or a thrown error falls back to
 * a local-only folder created through the repository.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncStatus

private class CreateFolderAction(
    private val model: FolderRecordingsViewModel,
    private val targetName: String,
    private val uid: Int
) {

    suspend fun run() {
        runCatching { handle(model.service.createFolder(UserFolderCreateReq(targetName, 0L))) }.fold(
            onSuccess = { response ->
                val code: String?
                val createdAtMillis: Long?
                if (response.code == 200) {
                    code = response.data?.groupCode
                    // If this returns null, or the response was not 200, the creation time falls
                    // back to the device clock below.
                    createdAtMillis = model.parseFolderCreatedAtToMillis(response.data?.createdAt)
                } else {
                    code = null
                    createdAtMillis = null
                }
                val createdAtUtcMillis = createdAtMillis ?: System.currentTimeMillis()
                if (!code.isNullOrBlank()) {
                    model.repo.createFolderFromEntity(
                        FolderEntity(
                            name = targetName,
                            uid = uid,
                            groupCode = code,
                            syncStatus = SyncStatus.SYNCED,
                            serverCreatedAt = createdAtUtcMillis
                        )
                    )
                } else {
                    // Reached for a non-200 code, or a 200 whose group code is null or blank, so
                    // the folder is created the same way as when the request throws.
                    model.repo.createFolder(uid = uid, name = targetName)
                }
            },
            onFailure = {
                // Server creation failed: fall back to a local-only folder
                model.repo.createFolder(uid = uid, name = targetName)
            }
        )
    }
}
