/*
 * Starts duration preloading for a recording list, routing every update the callback receives onto
 * the main dispatcher before applyDurationUpdate handles it.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.preloadRecordingListDurations

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FolderRecordingsViewModel.startDurationPreloadTask(items: List<RecordingEntity>) {
        preloadRecordingListDurations(
            ctx = context,
            repo = repo,
            items = items
        ) { updated ->
            withContext(Dispatchers.Main.immediate) {
                applyDurationUpdate(updated)
            }
        }
    }
