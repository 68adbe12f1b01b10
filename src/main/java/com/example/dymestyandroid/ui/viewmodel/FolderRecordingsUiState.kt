/*
 * Immutable snapshot of a folder's recordings screen, joining local recordings and folder names
 * with download tracking and a separate remote search.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingEntity

/**
 * downloadProgress and downloading share Long keys; remoteHits defaults to null, which stays
 * distinct from an empty hit list.
 */
data class FolderRecordingsUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val items: List<RecordingEntity> = emptyList(),
    val folders: List<String> = emptyList(),
    val downloadProgress: Map<Long, Int> = emptyMap(),
    val downloading: Set<Long> = emptySet(),
    val searchQuery: String = "",
    val remoteSearchType: String = "ALL",
    val remoteHits: List<UserContentSearchHitItemResp>? = null,
    val remoteSearchLoading: Boolean = false,
    val remoteSearchError: String? = null
)
