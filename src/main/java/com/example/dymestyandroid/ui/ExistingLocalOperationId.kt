/*
 * Reads a recording's stored operation id, returning null if the lookup throws or the trimmed id
 * is blank.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingRepository

internal suspend fun existingLocalOperationId(recordingId: Long): String? {
    return runCatching {
        RecordingRepository(RecordingUploadManager.requireContext())
            .getOperationId(recordingId)
    }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
}
