/*
 * Reacts to each upload-task update for the current recording by first mirroring it into the UI,
 * then acting on terminal states. On completion it starts the post-upload pipeline at most once
 * per operation id. On failure it either routes to the membership screen or shows an error toast,
 * then resets processing state. On cancellation it only resets processing state. Every terminal
 * state cancels the view model's upload observe job, which ends this collection.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.ProcessingStage
import com.example.dymestyandroid.ui.RecordingUploadState
import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import kotlinx.coroutines.flow.FlowCollector

internal class UploadTaskCollector(
    private val viewModel: RecordDetailViewModel,
    private val uid: String,
    private val localFilePath: String,
    private val pipelineMode: String,
) : FlowCollector<RecordingUploadTaskInfo> {
    override suspend fun emit(task: RecordingUploadTaskInfo) {
        viewModel.applyUploadTaskToUi(task)
        when (task.state) {
                RecordingUploadState.Completed -> {
                    // A null or blank operation id skips the pipeline, but the observe job is
                    // still cancelled below.
                    val opId = task.operationId?.trim().orEmpty()
                    if (opId.isNotBlank()) {
                        // The stored id stops a repeated Completed emission for the same operation
                        // from running the pipeline twice; a second update carrying id "a1" is
                        // ignored.
                        if (viewModel.handledUploadCompletedOpId != opId) {
                            viewModel.handledUploadCompletedOpId = opId
                            viewModel.runPostUploadPipeline(
                                uid = uid,
                                localFilePath = localFilePath.ifBlank { task.localFilePath },
                                pipelineMode = pipelineMode,
                                existingOperationId = opId,
                            )
                        }
                    }
                    viewModel.uploadObserveJob?.cancel()
                }
                RecordingUploadState.Failed -> {
                    // Business code 10009 sends a navigation effect instead of an error toast.
                    if (task.businessCode == 10009) {
                        viewModel._effects.emit(RecordDetailEffect.NavigateToMembership())
                    } else {
                        // A null or blank server message falls back to the generic network error
                        // text.
                        val msg = task.errorMessage?.takeIf { it.isNotBlank() } ?: viewModel.appContext.getString(R.string.error_network_error)
                        viewModel._effects.emit(RecordDetailEffect.ShowToastText(msg))
                    }
                    // 失败后刷新页面状态
                    viewModel.setState { it.copy(isSyncing = false, uploadProgress = 0f, loadState = ProcessingStage.Idle) }
                    viewModel.uploadObserveJob?.cancel()
                }
                RecordingUploadState.Cancelled -> {
                    viewModel.setState { it.copy(isSyncing = false, uploadProgress = 0f, loadState = ProcessingStage.Idle) }
                    viewModel.uploadObserveJob?.cancel()
                }
                else -> Unit
            }
    }
}
