/*
 * Starts first content generation for the record. If an operation id is already known, it goes
 * straight to the post-upload pipeline. Otherwise it builds an upload request from the stored
 * record and file, starts the upload, then observes the upload manager to continue.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.listDisplayName
import com.example.dymestyandroid.data.recordings.resolvePresignedSourceType
import com.example.dymestyandroid.data.recordings.shouldUseImportListNameForUpload
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.RecordingUploadRequest
import com.example.dymestyandroid.ui.resolveSttUserGroupCode
import com.example.dymestyandroid.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordDetailViewModel.startFirstContentGenerateWork(
    theUid: String,
    localFilePath: String,
    pipelineMode: String,
) {
    // The id in UI state wins, and the repository is queried on IO only when that id is blank.
    val operationId =
        _uiState.value.uploadId.takeIf { it.isNotBlank() }
            ?: withContext(Dispatchers.IO) { fetchOperationId() }
    if (!operationId.isNullOrBlank()) {
        runPostUploadPipeline(theUid, localFilePath, pipelineMode, operationId)
        return
    }

    // Resolve folder/import status from the stored record and the actual file.
    val record = withContext(Dispatchers.IO) { loadLocalRecord() }
    val uploadFile = File(localFilePath)
    // A null record counts as not imported, because null never equals true.
    val isImportedRecord = record?.shouldUseImportListNameForUpload(uploadFile) == true
    // The record's own source type is preferred, and the FileUtils fallback uses the import flag.
    val sourceType =
        record?.resolvePresignedSourceType(localFilePath)
            ?: FileUtils.presignedSourceType(isImportedRecord)
    val folderCode = repository.resolveSttUserGroupCode(record?.uid, record?.folderName)
    val importFolderName =
        record
            ?.let { it.listDisplayName() }
            ?.takeIf { it.isNotBlank() }

    // For example, theUid "42" gives 42, and a non-numeric theUid falls back to the record's uid,
    // or to 0 with no record.
    val userId = theUid.toLongOrNull() ?: record?.uid?.toLong() ?: 0L

    // This is reset before the new upload starts, so no earlier handled operation id carries over.
    handledUploadCompletedOpId = null
    RecordingUploadManager.startUpload(
        RecordingUploadRequest(
            recordingId = recordId,
            localFilePath = localFilePath,
            uid = userId,
            language = _uiState.value.language,
            userGroupCode = folderCode,
            sourceType = sourceType,
            isLocalImported = isImportedRecord,
            displayFileName = importFolderName,
        ),
    )
    observeUploadManagerThenContinue(theUid, localFilePath, pipelineMode)
}
