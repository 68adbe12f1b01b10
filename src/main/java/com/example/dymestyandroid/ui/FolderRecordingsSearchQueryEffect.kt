/*
 * Syncs the query and search type into the view model, then runs the remote folder search; a
 * non-blank query waits 200 ms first with searchPending raised.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel
import kotlinx.coroutines.delay

internal suspend fun folderRecordingsSearchQueryEffect(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    remoteSearchType: androidx.compose.runtime.MutableState<String>,
    searchPending: androidx.compose.runtime.MutableState<Boolean>,
) {
    val isSearching = searchQuery.value.trim().isNotEmpty()
    vm.onSearchQueryChanged(searchQuery.value)
    vm.onSearchTypeChanged(remoteSearchType.value)
    // Blank input like "  " clears the pending flag and searches at once.
    if (!isSearching) {
        searchPending.value = false
        vm.searchRemote(uid, folderName)
    } else {
        searchPending.value = true
        // Debounce typing before querying the remote search
        delay(200)
        vm.searchRemote(uid, folderName)
    }
}
