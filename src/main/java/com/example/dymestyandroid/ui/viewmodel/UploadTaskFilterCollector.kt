/*
 * Passes an upload-task update to the downstream collector only when its recordingId equals the
 * view model's recordId, so updates for other recordings are silently dropped.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import kotlinx.coroutines.flow.FlowCollector

private class UploadTaskFilterCollector(
    private val downstream: FlowCollector<RecordingUploadTaskInfo>,
    private val viewModel: RecordDetailViewModel,
) : FlowCollector<RecordingUploadTaskInfo> {
    override suspend fun emit(task: RecordingUploadTaskInfo) {
        if (task.recordingId == viewModel.recordId) downstream.emit(task)
    }
}
