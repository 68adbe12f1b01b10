/*
 * Extension functions giving three view models one route into runHistoryContentSearch. Each passes
 * its module name, the remoteSearchType read from current UI state, the raw query and an optional
 * folder id.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.HistoryContentSearchOutcome
import com.example.dymestyandroid.ui.resolveRecordingHistorySearchFolderId
import com.example.dymestyandroid.ui.runHistoryContentSearch

import timber.log.Timber

internal suspend fun FolderRecordingsViewModel.searchRemoteOutcome(folderName: String, uid: Int, raw: String): HistoryContentSearchOutcome {
        val t0 = System.currentTimeMillis()
        // A missing local folder yields a null groupCode, which is still passed on for id
        // resolution.
        val folder = repo.getFolder(folderName, uid)
        val gc = folder?.groupCode
        val folderId = resolveRecordingHistorySearchFolderId(service = service, folderName = folderName, localGroupCode = gc)
        // Times only the folder lookup and id resolution, not the search itself.
        val dtRid = System.currentTimeMillis() - t0
        Timber.tag("HistorySearch").i("%s", "folderId resolveMs=$dtRid folderName=$folderName groupCode=$gc folderId=$folderId")
        val searchType = _uiState.value.remoteSearchType
        return runHistoryContentSearch(service, "recording", searchType, raw, folderId)
    }

internal suspend fun RecordTabViewModel.searchRemoteOutcome(module: String, raw: String): HistoryContentSearchOutcome {
    // Searches the given module without a folder scope.
    val typ = _uiState.value.remoteSearchType
    return runHistoryContentSearch(service, module, typ, raw, null)
}

internal suspend fun TranslationFolderRecordingsViewModel.searchRemoteOutcome(query: String, folderId: Long?): HistoryContentSearchOutcome {
    // The folderId is passed through as given, null included.
    val st = _uiState.value
    return runHistoryContentSearch(service, "translation", st.remoteSearchType, query, folderId)
}
