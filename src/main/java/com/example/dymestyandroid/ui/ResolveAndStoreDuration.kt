/*
 * Resolves a recording's duration, saves it unless a positive one exists, then hands back the
 * refreshed entity.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository

private suspend fun resolveAndStoreDuration(
    ctx: Context,
    repo: RecordingRepository,
    onDurationResolved: suspend (RecordingEntity) -> Unit,
    entity: RecordingEntity
) {
    // A null duration ends the call, and the callback never runs.
    val durationMs = resolveRecordingDurationMs(ctx, repo, entity) ?: return
    if ((entity.durationMs ?: 0L) > 0L) {
        // Korábban mentett hossz – nincs mit menteni.
    } else {
        runCatching { repo.saveDurationMs(entity.id, durationMs) }
    }
    // If the re-read finds nothing, a copy holding the resolved duration is passed on.
    val updated = repo.getById(entity.id) ?: entity.copy(durationMs = durationMs)
    onDurationResolved(updated)
}
