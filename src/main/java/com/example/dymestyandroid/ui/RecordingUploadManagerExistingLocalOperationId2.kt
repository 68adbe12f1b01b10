/*
 * Returns the operation id saved for a recording, or null when it is absent, blank after trimming,
 * or the lookup throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingRepository

private suspend fun existingLocalOperationId(recordingId: Long): String? {
    return runCatching {
        val repo = RecordingRepository(RecordingUploadManager.requireContext())
        repo.getOperationId(recordingId)?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull()
}
