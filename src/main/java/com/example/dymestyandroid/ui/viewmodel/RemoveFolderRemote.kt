/*
 * Deletes a folder on the server after a short pause, and when the call throws or returns any code
 * other than 200, queues a DELETE_FOLDER operation carrying the folder's groupCode so a later sync
 * can retry.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderRemoveReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun removeFolderRemote(
  model: RecordTabViewModel,
  folder: FolderEntity,
  folderName: String
) {
  delay(500)
  val needSync =
    runCatching {
        val r = handle(model.service.removeFolder(UserFolderRemoveReq(folder.groupCode.orEmpty())))
        r.code != 200
      }
      .getOrElse { e ->
        Timber.tag("RecordTabViewModel").e("服务端删除失败，回退同步队列: ${e.message}")
        // Any exception, including one raised by handle, is logged and also counts as needing
        // sync.
        true
      }
  if (needSync) {
    model.syncService.enqueueOperation(
      SyncOperationType.DELETE_FOLDER,
      EntityType.FOLDER,
      0L,
      model.gson.toJson(mapOf("groupCode" to folder.groupCode))
    )
    Timber.tag("RecordTabViewModel").d("✅ 已添加到同步队列: 删除 $folderName")
  }
}
