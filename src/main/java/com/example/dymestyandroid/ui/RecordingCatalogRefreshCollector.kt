/*
 * Listens to folder catalog refresh signals and reacts to each one. A recording-count signal makes
 * the view model refresh recording counts locally. A translation-count signal refreshes
 * translation counts instead. The user id is fixed when this collector is built.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingCatalogRefreshCollector(
    private val viewModel: RecordTabViewModel,
    private val currentUid: Int,
) : FlowCollector<FolderCatalogRefreshKind> {
    override suspend fun emit(value: FolderCatalogRefreshKind) {
        when (value) {
            FolderCatalogRefreshKind.RecordingCounts ->
                viewModel.refreshRecordingCountsLocal(currentUid)
            FolderCatalogRefreshKind.TranslationCounts ->
                viewModel.refreshTranslationCountsLocal(currentUid)
        }
    }
}
