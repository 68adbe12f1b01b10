/*
 * Fills playerCardFallbackPath in the UI state. A non-blank filePath already in state is copied
 * over, an existing fallback is kept, and otherwise the record is read on IO to find a path.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.resolveRecordingPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordDetailViewModel.refreshPlayerCardFallbackPathImpl() {
        val current = _uiState.value
        val existingPath = (current.filePath ?: "").trim()
        if (existingPath.isNotEmpty()) {
            setState { it.copy(playerCardFallbackPath = existingPath) }
            return
        }
        if (current.playerCardFallbackPath.isNotEmpty()) return
        val rec = withContext(Dispatchers.IO) { repository.getById(recordId) } ?: return
        // The stored filePath wins over the resolved path. For example, a blank stored path with a
        // resolved path picks the resolved one.
        val path = listOf(rec.filePath.trim(), resolveRecordingPath(appContext, rec))
            .firstOrNull { !it.isNullOrBlank() }
            ?: return
        setState { it.copy(playerCardFallbackPath = path) }
    }
