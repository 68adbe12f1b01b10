/*
 * Resolves a recording's duration and saves it only when the stored value is missing or not
 * positive, then passes the freshest entity to the callback.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository

private suspend fun preloadRecordingDuration(
    context: Context,
    recordingRepo: RecordingRepository,
    recording: RecordingEntity,
    onRecordingUpdated: suspend (RecordingEntity) -> Unit,
) {
    // When no duration resolves, nothing is saved and the callback is not called.
    val durationMs = resolveRecordingDurationMs(context, recordingRepo, recording) ?: return
    if ((recording.durationMs ?: 0L) <= 0L) {
        runCatching { recordingRepo.saveDurationMs(recording.id, durationMs) }
    }
    // If the reread gives null, a copy carrying the resolved duration is passed on.
    onRecordingUpdated(recordingRepo.getById(recording.id) ?: recording.copy(durationMs = durationMs))
}
