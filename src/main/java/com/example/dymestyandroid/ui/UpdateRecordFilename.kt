/*
 * Stores the operation id locally, then sends the display name to the server for locally imported
 * recordings that have a non-blank name.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UpdateFilenameRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import timber.log.Timber

internal suspend fun updateRecordFilename(
    latest: RecordingUploadTaskInfo,
    repo: RecordingRepository,
    recordingId: Long,
    opId: String
) {
    // A failure to store the id is ignored, so the rename step still runs.
    runCatching { repo.updateOperationId(recordingId, opId) }
    if (!latest.isLocalImported) return
    val name = latest.displayFileName?.trim().orEmpty()
    if (name.isBlank()) return
    // A server failure here is only logged and never reaches the caller.
    runCatching {
        ApiProvider.service.updateRecordFilename(
            UpdateFilenameRequest(
                opId,
                name
            )
        ).handle()
    }.onFailure {
        Timber.tag("RecordingUploadManager").w("updateRecordFilename failed: ${it.message}")
    }
}
