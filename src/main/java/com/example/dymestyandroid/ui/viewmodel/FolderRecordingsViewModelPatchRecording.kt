/*
 * Switches to the main dispatcher, running at once when already on it, to apply a recording entity
 * to the UI.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the UI update for [entity] on the main thread. */
internal suspend fun FolderRecordingsViewModel.patchRecordingEntity(entity: RecordingEntity) {
    withContext(Dispatchers.Main.immediate) {
        patchRecordingUi(entity)
    }
}
