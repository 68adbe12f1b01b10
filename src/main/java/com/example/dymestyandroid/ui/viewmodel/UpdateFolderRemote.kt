/*
 * Renames a folder on the server after a 500 ms pause; a non-200 reply or any thrown error instead
 * queues an UPDATE_FOLDER operation for later sync.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun updateFolderRemote(
  model: RecordTabViewModel,
  folder: FolderEntity,
  uid: Int,
  newName: String,
  folderName: String
) {
  delay(500)
  val needSync =
    runCatching {
        val r =
          handle(model.service.updateFolder(UserFolderUpdateReq(folder.groupCode.orEmpty(), newName)))
        r.code != 200
      }
      .getOrElse { e ->
        Timber.tag("RecordTabViewModel").e("服务端更新失败，回退同步队列: ${e.message}")
        true
      }
  if (needSync) {
    // Entity id is sent as 0; the folder is identified by groupCode in the JSON payload, alongside
    // uid and newName.
    model.syncService.enqueueOperation(
      SyncOperationType.UPDATE_FOLDER,
      EntityType.FOLDER,
      0L,
      model.gson.toJson(
        mapOf(
          "groupCode" to folder.groupCode,
          "uid" to uid,
          "newName" to newName
        )
      )
    )
    // folderName is used only in this log line; the name actually applied comes from newName.
    Timber.tag("RecordTabViewModel").d("✅ 已添加到同步队列: $folderName -> $newName")
  }
}
