/*
 * Writes a recording's positive duration by id; zero or negative values are skipped.
 */
package com.example.dymestyandroid.data.recordings

internal suspend fun RecordingRepository.saveDurationMs(durationMs: Long, id: Long) {
        if (durationMs > 0) {
            dao.updateDurationMs(id, durationMs)
        }
    }
