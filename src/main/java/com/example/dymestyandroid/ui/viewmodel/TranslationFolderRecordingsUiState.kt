/*
 * Holds the immutable screen state for a folder's recordings: paged history items with a total and
 * page counter, a remote search with its own loading and error fields, and move targets as
 * name-and-id pairs.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.UserContentSearchHitItemResp

/**
 * Defaults describe the first load, with loading already true, page zero, an empty query, search
 * type "ALL", and remoteHits null rather than an empty list.
 */
data class TranslationFolderRecordingsUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val items: List<TranslationHistoryItemDto> = emptyList(),
    val remoteTotal: Long = 0L,
    val lastLoadedPage: Int = 0,
    val searchQuery: String = "",
    val remoteSearchType: String = "ALL",
    val remoteHits: List<UserContentSearchHitItemResp>? = null,
    val remoteSearchLoading: Boolean = false,
    val remoteSearchError: String? = null,
    val moveTargets: List<Pair<String, Long>> = emptyList(),
    val moveTargetsLoading: Boolean = false,
    val error: String? = null,
)
