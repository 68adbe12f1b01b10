/*
 * Brings the UI in line with the manager's current task for this record, then collects this
 * record's later task updates into UploadTaskCollector until the coroutine ends.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.RecordingUploadManager

import java.util.concurrent.CancellationException

/**
 * 与 [RecordingUploadManager] 同步当前录音的上传任务状态；
 * 任务完成时通过 operationId 触发上传后的 AI 流水线。
 */
internal suspend fun RecordDetailViewModel.observeUploadTaskUpdates(
    uid: String,
    localFilePath: String,
    pipelineMode: String
) {
    // 先对齐一次管理器中的当前任务状态。
    RecordingUploadManager.taskInfo(recordId)?.let { applyUploadTaskToUi(it) }
    try {
        UploadTaskFilterFlow(RecordingUploadManager.taskUpdates, this)
            .collect(UploadTaskCollector(this, uid, localFilePath, pipelineMode))
    } catch (e: CancellationException) {
        // 取消即视为观察正常结束
    } finally {
        // Cleared on normal completion and on cancellation alike, so the job reference never
        // outlives this observation.
        uploadObserveJob = null
    }
}
