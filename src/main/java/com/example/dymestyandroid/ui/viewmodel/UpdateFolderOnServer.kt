/*
 * Renames a folder on the server after a 500 ms pause. If that attempt does not succeed, it queues
 * an UPDATE_FOLDER sync operation instead, carrying the group code, user id and new name. A thrown
 * exception counts as failure, and so does any handled response code other than 200. On success it
 * returns without queuing anything.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun RecordTabViewModel.updateFolderOnServer(
    folder: FolderEntity,
    uid: Int,
    newName: String,
    folderName: String
) {
    delay(500)
    // true when the server update failed and the sync queue has to take over
    val needFallback = runCatching {
        val req = UserFolderUpdateReq(
            groupCode = folder.groupCode.orEmpty(),
            groupName = newName
        )
        val resp = service.updateFolder(req)
        // The handled code alone decides the outcome: for example, 500 gives true and leads to
        // queuing.
        handle(resp).code != 200
    }.onFailure { e ->
        Timber.tag("RecordTabViewModel")
            .e("服务端更新失败，回退同步队列: ${e.message}")
    }.getOrDefault(true)
    if (!needFallback) return

    syncService.enqueueOperation(
        operationType = SyncOperationType.UPDATE_FOLDER,
        entityType = EntityType.FOLDER,
        entityId = 0,
        payload = gson.toJson(
            mapOf(
                "groupCode" to folder.groupCode,
                "uid" to uid,
                "newName" to newName
            )
        )
    )
    // This log runs only after queuing, and folderName is used only here.
    Timber.tag("RecordTabViewModel")
        .d("✅ 已添加到同步队列: $folderName -> $newName")
}
