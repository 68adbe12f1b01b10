/*
 * Deletes a folder on the server and queues a DELETE_FOLDER sync operation when that fails. A
 * fixed 500 ms pause comes before the call, and exceptions from the remote call are caught and
 * logged rather than rethrown.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderRemoveReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import kotlinx.coroutines.delay
import timber.log.Timber

suspend fun removeFolderSync(model: RecordTabViewModel, folder: FolderEntity, folderName: String) {
    // 调用后端 API 删除远程文件夹
    // 先延迟 500ms
    delay(500)
    // A null groupCode is sent as an empty string, and only a response code of 200 counts as
    // success.
    val apiResult = runCatching { handle(model.service.removeFolder(UserFolderRemoveReq(folder.groupCode.orEmpty()))).code == 200 }
        .onFailure { e ->
            Timber.tag("RecordTabViewModel").e("服务端删除失败，回退同步队列: ${e.message}")
        }
    
    if (apiResult.getOrNull() == true) {
        // 服务器删除成功，不需要添加到同步队列
        return
    }
    
    // 服务器删除失败或异常时，才添加到同步队列
    val data = model.gson.toJson(mapOf("groupCode" to folder.groupCode))
    model.syncService.enqueueOperation(
        operationType = SyncOperationType.DELETE_FOLDER,
        entityType = EntityType.FOLDER,
        entityId = 0L,
        payload = data // 使用映射表转换为JSON字符串
    )
    Timber.tag("RecordTabViewModel").d("✅ 已添加到同步队列: 删除 $folderName")
}
