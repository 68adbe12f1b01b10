/*
 * Loads the record on the IO dispatcher and resolves its playable local path. It then publishes
 * that path to the UI state, and returns without changing state when the record or every candidate
 * path is missing.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.resolveRecordingPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun RecordDetailViewModel.loadLocalAudioPath() {
        val rec = withContext(Dispatchers.IO) { repository.getById(recordId) } ?: return
        val resolved = withContext(Dispatchers.IO) {
            resolveRecordingPath(appContext, rec)
        }
        // Prefer the resolved local path; fall back to the stored path only when nothing was resolved
        val file = resolved ?: rec.filePath.takeIf { it.isNotBlank() } ?: return
        if (file.isNotBlank()) {
            Timber.tag("DownloadToPlay")
                .d("T1 filePath → UI (db) recordId=$recordId path=${file.takeLast(48)}")
            // Writes the same path to both fields, so the player card's fallback path always
            // matches the main path after a load.
            setState { it.copy(filePath = file, playerCardFallbackPath = file) }
        }
    }
