/*
 * Waits half a second, then queues a CREATE_FOLDER sync operation for later, with the folder name
 * and uid as its JSON payload, and logs a message.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.SyncOperationType

import kotlinx.coroutines.delay

import timber.log.Timber

// 创建文件夹延时同步
internal class CreateFolderDelayedSync(
    private val viewModel: RecordTabViewModel,
    private val targetName: String,
    private val uid: Int
) {
    suspend operator fun invoke() {
        // The wait can be cancelled, so cancelling the calling coroutine here skips the enqueue.
        delay(500)
        // No entity id exists yet, so 0L is passed; Gson serializes the map as JSON.
        viewModel.syncService.enqueueOperation(
            SyncOperationType.CREATE_FOLDER,
            EntityType.FOLDER,
            0L,
            viewModel.gson.toJson(
                mapOf(
                    "folderName" to targetName,
                    "uid" to uid
                )
            )
        )
        Timber.tag("RecordTabViewModel").d("⚠️ 服务端创建失败，已添加到同步队列: $targetName")
    }
}
