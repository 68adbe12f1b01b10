/*
 * Queues one MOVE_FILE sync operation per failed recording so the sync service can perform the
 * move later.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import com.example.dymestyandroid.data.sync.UpdateFilePayload

/**
 * 将移动失败的录音添加到同步队列
 *
 * Add failed moved recordings to sync queue
 */
internal suspend fun moveFailedRecordings(
    failedItems: List<RecordingEntity>,
    viewModel: FolderRecordingsViewModel,
    targetGroupCode: String
) {
    failedItems.forEach { rec ->
        val updatePayload = UpdateFilePayload(rec.id, null, targetGroupCode)
        viewModel.syncService.enqueueOperation(SyncOperationType.MOVE_FILE, EntityType.FILE, rec.id, viewModel.gson.toJson(updatePayload))
    }
}
