/*
 * Saves an operation id against a local recording and, for locally imported recordings, sends the
 * trimmed display filename to the server under that id.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UpdateFilenameRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import timber.log.Timber

private suspend fun executePipeline(
    latest: RecordingUploadTaskInfo,
    repo: RecordingRepository,
    recordingId: Long,
    opId: String
) {
    // Persist operationId to local DB (best-effort).
    try {
        // Any failure here is swallowed, so the filename sync below still runs when the local
        // write throws.
        repo.updateOperationId(recordingId, opId)
    } catch (_: Throwable) {
        // ignore
    }

    // Locally imported recordings: sync the display filename for this opId.
    if (latest.isLocalImported) {
        // A null name trims to empty, so null and whitespace-only names both skip the server call.
        val displayName = latest.displayFileName?.trim().orEmpty()
        if (displayName.isNotBlank()) {
            runCatching {
                // Failures from the call or from handle() are only logged, and the function
                // returns normally either way.
                ApiProvider.service.updateRecordFilename(UpdateFilenameRequest(opId, displayName)).handle()
            }.onFailure { e ->
                Timber.tag("RecordingUploadManager").w("updateRecordFilename failed: ${e.message}")
            }
        }
    }
}
