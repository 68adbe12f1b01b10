/*
 * Resumes the post-upload pipeline for an existing operation. It reads the record's uid and stored
 * operation id on the IO dispatcher, then passes them to runPostUploadPipeline.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordDetailViewModel.attachOperationToActiveUpload(
    path: String,
    pipelineMode: String?,
    op: String,
) {
    val uidStr = withContext(Dispatchers.IO) { uidStrForOperation() }
    // A blank stored id falls back to op, and any blank value stops the pipeline silently.
    val operationId = withContext(Dispatchers.IO) { operationIdFromDb() }.ifBlank { op }
    val filePath = path
    val tid = operationId
    if (uidStr.isBlank() || filePath.isBlank() || tid.isBlank()) return
    runPostUploadPipeline(
        uid = uidStr,
        localFilePath = filePath,
        pipelineMode = pipelineMode ?: _uiState.value.summaryPipelineMode,
        existingOperationId = tid,
    )
}
