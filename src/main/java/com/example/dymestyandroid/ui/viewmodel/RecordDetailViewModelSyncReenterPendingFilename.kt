/*
 * On re-entering a record's detail screen, retries sending an imported recording's filename to the
 * server. A chain of guards runs first, and each guard logs its skip reason under the
 * TitleFlowDiag tag. The guards resolve an operation id and a local source file, then confirm the
 * source is a presigned local import. Success marks the auto rename done so later re-entries stop
 * at that check; failure leaves it unmarked for another try.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.resolvePresignedSourceType
import com.example.dymestyandroid.ui.resolveRecordingPath
import com.example.dymestyandroid.ui.syncImportedRecordFilenameToServer
import com.example.dymestyandroid.utils.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun RecordDetailViewModel.syncReenterPendingFilenameIfNeeded() {
    val state = _uiState.value
    // Both a loaded record and an upload id are required, since the upload id is the operation-id
    // fallback below.
    if (!state.isGetRecord || state.uploadId.isBlank()) {
        Timber.tag("TitleFlowDiag").d("%s", "case=reenter_pending_filename_sync_skip reason=recordNotReady recordId=$recordId isGetRecord=${state.isGetRecord} uploadIdBlank=${state.uploadId.isBlank()}")
        return
    }
    if (repository.hasAutoSmartRenameDone(recordId)) {
        Timber.tag("TitleFlowDiag").d("%s", "case=reenter_pending_filename_sync_skip reason=autoDone recordId=$recordId")
        return
    }
    val entity = withContext(Dispatchers.IO) { repository.getById(recordId) }
    if (entity == null) {
        Timber.tag("TitleFlowDiag").d("%s", "case=reenter_pending_filename_sync_skip reason=missingRecord recordId=$recordId")
        return
    }
    // Falls back to the upload id when the record carries no operation id.
    val opId = entity.operationId?.trim().orEmpty().ifBlank { state.uploadId.trim() }
    if (opId.isBlank()) {
        Timber.tag("TitleFlowDiag").d("%s", "case=reenter_pending_filename_sync_skip reason=blankOperationId recordId=$recordId")
        return
    }
    val candidates = listOf(
        state.filePath,
        entity.filePath,
        resolveRecordingPath(appContext, entity)
    )
    // Takes the first path that is non-blank and exists on disk, trying the screen state, then the
    // stored entity, then the resolved recording path.
    val retrySourcePath = candidates.firstOrNull { !it.isNullOrBlank() && File(it).exists() }
    // When no candidate exists, the screen state path is used anyway, here and in the sync call.
    val sourceType = entity.resolvePresignedSourceType(retrySourcePath ?: state.filePath)
    if (!FileUtils.isPresignedLocalImport(sourceType)) {
        Timber.tag("TitleFlowDiag").d("%s", "case=reenter_pending_filename_sync_skip reason=sourceTypeNotImport recordId=$recordId sourceType=$sourceType")
        return
    }
    markSummaryCheckpoint("reenter_pending_filename_sync", "retry updateRecordFilename opId=$opId")
    val retryOk = syncImportedRecordFilenameToServer(
        api = api,
        repository = repository,
        recordId = recordId,
        operationId = opId,
        sourcePath = retrySourcePath ?: state.filePath,
        flow = "RecordDetailScreen.reenter_retry"
    )
    if (retryOk) {
        // An error while marking is swallowed so the success checkpoint is still recorded.
        runCatching { repository.markAutoSmartRenameDone(recordId) }
        markSummaryCheckpoint("reenter_pending_filename_sync", "renameDone updateRecordFilename")
    } else {
        // The done flag stays unset, so the check above lets the next re-entry retry.
        markSummaryCheckpoint("reenter_pending_filename_sync", "renamePending willRetryOnReenter")
    }
}
