/*
 * Immutable snapshot of one screen's state, covering recording folders with per-folder counts and
 * latest timestamps, folder paging, translation folders and histories, the chosen sub-tab, and
 * local and remote search. Being a data class, each change is made by copying with the changed
 * fields.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.FolderEntity

/**
 * Map keys cannot be null, so histories without a folder are tallied separately in
 * translationHistoryNullFolderCount. remoteHits being null stays distinct from an empty list of
 * hits.
 */
data class RecordTabUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val folders: List<FolderEntity> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
    val folderLatestCreatedAt: Map<String, Long> = emptyMap(),
    val refreshing: Boolean = false,
    val folderPageNum: Int = 1,
    val folderPageSize: Int = 100,
    val folderHasMore: Boolean = true,
    val translationFolders: List<TranslationFolderDto> = emptyList(),
    val translationFolderLoading: Boolean = false,
    val translationHistories: List<TranslationHistoryItemDto> = emptyList(),
    val translationHistoryLoading: Boolean = false,
    val translationHistoryCountByFolderId: Map<Long, Int> = emptyMap(),
    val translationHistoryNullFolderCount: Int = 0,
    val translationSelectedFolderId: Long? = null,
    val selectedSubTab: String = "Recording",
    val searchQuery: String = "",
    val remoteSearchType: String = "ALL",
    val remoteHits: List<UserContentSearchHitItemResp>? = null,
    val remoteSearchLoading: Boolean = false,
    val remoteSearchError: String? = null,
    /** True while the translation list shows only the cached slice of the selected folder. */
    val isTranslationListUsingOfflineSlice: Boolean = false,
)
