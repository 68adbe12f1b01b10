package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads the next page of the translation folder when observeListEnd reports the end of the list,
 * unless a load runs already or there is nothing more.
 */
internal class LoadMoreCollector(
    private val hasMore: Boolean,
    private val loadingMore: Boolean,
    private val loading: Boolean,
    private val vm: TranslationFolderRecordingsViewModel,
    private val translationFolderId: Long,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && hasMore && !loadingMore && !loading) vm.loadNextPage(translationFolderId)
    }
}
