/*
 * Loads a folder's initial data into the view model, then returns the list to its top.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

suspend fun loadTranslationFolder(
    vm: TranslationFolderRecordingsViewModel,
    translationFolderId: Long,
    listState: LazyListState
) {
    vm.loadInitial(translationFolderId)
    // Any scroll exception, including cancellation, is dropped.
    runCatching { listState.scrollToItem(0) }
}
