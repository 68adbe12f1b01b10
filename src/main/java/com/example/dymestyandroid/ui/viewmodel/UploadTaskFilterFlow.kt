/*
 * Wraps the shared upload-task flow so that a collector sees only tasks whose recordingId matches
 * the view model's recordId.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.RecordingUploadTaskInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 仅转发当前 recordId 的上传任务状态
 */
internal class UploadTaskFilterFlow(
    private val upstream: Flow<RecordingUploadTaskInfo>,
    private val model: RecordDetailViewModel
) : Flow<RecordingUploadTaskInfo> {

    override suspend fun collect(collector: FlowCollector<RecordingUploadTaskInfo>) {
        upstream.collect { task ->
            if (task.recordingId == model.recordId) {
                collector.emit(task)
            }
        }
    }
}
