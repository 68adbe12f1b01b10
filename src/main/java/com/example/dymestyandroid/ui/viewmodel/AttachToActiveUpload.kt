/*
 * Reattaches to an upload already in progress by resolving a uid and a local path, then observing
 * the upload manager. The uid comes from the database record first, and the path from the argument
 * first, with the upload snapshot as the fallback for each.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordDetailViewModel.attachToActiveUpload(
    path: String,
    pipelineMode: String?,
    snapshot: RecordingUploadTaskInfo?,
) {
    val uidStr = withContext(Dispatchers.IO) { uidStrFromRecord() }.ifBlank { snapshot?.uid?.toString().orEmpty() }
    // Without any uid nothing is observed.
    if (uidStr.isBlank()) return
    val resolvedPath = path.ifBlank { snapshot?.localFilePath.orEmpty() }
    val resolvedMode = pipelineMode ?: _uiState.value.summaryPipelineMode
    observeUploadManagerThenContinue(uid = uidStr, localFilePath = resolvedPath, pipelineMode = resolvedMode)
}
