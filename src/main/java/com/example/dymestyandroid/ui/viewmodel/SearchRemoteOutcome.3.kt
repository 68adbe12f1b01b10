package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.HistoryContentSearchOutcome
import com.example.dymestyandroid.ui.runHistoryContentSearch

/**
 * The search type comes from the current UI state, and a null folderId is passed on unchanged.
 */
private suspend fun TranslationFolderRecordingsViewModel.searchRemoteOutcome(query: String, folderId: Long?): HistoryContentSearchOutcome {
    val st = _uiState.value
    return runHistoryContentSearch(service, "translation", st.remoteSearchType, query, folderId)
}
