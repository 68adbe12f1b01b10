/*
 * On every run after the first, sends the current search type to the view model and reruns the
 * remote search when the query isn't blank.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel

internal suspend fun folderRecordingsSearchTypeEffect(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    searchTypeEffectReady: androidx.compose.runtime.MutableState<Boolean>,
    remoteSearchType: androidx.compose.runtime.MutableState<String>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    searchPending: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Skip the initial run; only react to later search type changes
    if (!searchTypeEffectReady.value) {
        searchTypeEffectReady.value = true
        return
    }
    vm.onSearchTypeChanged(remoteSearchType.value)
    // A blank query keeps the new type but starts no search and leaves searchPending untouched.
    if (searchQuery.value.trim().isEmpty()) return
    searchPending.value = true
    vm.searchRemote(uid, folderName)
}
