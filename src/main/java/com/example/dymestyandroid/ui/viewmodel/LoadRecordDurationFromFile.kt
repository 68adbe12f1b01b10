/*
 * Loads a recording's duration from its file; errors are logged and returned as a failed Result,
 * not thrown.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.readRecordingFileDurationMs

import timber.log.Timber

// Reads the duration from the recording file; a positive value is published and persisted.
internal suspend fun RecordDetailViewModel.loadRecordDurationFromFile(path: String): Result<Unit> =
    runCatching {
        val durationMs = readRecordingFileDurationMs(path)
        if (durationMs > 0) {
            // Emitted before saving, so the UI gets the value even if the save then fails.
            _effects.emit(RecordDetailEffect.DurationLoaded(durationMs.toInt()))
            repository.saveDurationMs(recordId, durationMs)
        }
    }.onFailure { Timber.tag("RecordDetail").e(it, "Failed to load duration") }
