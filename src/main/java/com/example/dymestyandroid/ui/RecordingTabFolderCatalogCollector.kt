/*
 * Turns each folder-catalog refresh signal into a view-model call that recounts one kind of local
 * folder for the user fixed at construction.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the local folder counts of the current user for each catalog refresh signal. */
internal class RecordingTabFolderCatalogCollector(
    private val viewModel: RecordTabViewModel,
    private val currentUid: Int,
) : FlowCollector<FolderCatalogRefreshKind> {
    override suspend fun emit(value: FolderCatalogRefreshKind) {
        when (value) {
            // Every signal kind maps to exactly one refresh, so recording and translation counts
            // are recounted separately.
            FolderCatalogRefreshKind.RecordingCounts ->
                viewModel.refreshRecordingCountsLocal(currentUid)
            FolderCatalogRefreshKind.TranslationCounts ->
                viewModel.refreshTranslationCountsLocal(currentUid)
        }
    }
}
