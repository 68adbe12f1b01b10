/*
 * Saves the merged history list to TranslationListCache under the id of the user stored in
 * UserPrefs.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

internal class LoadInitialSaveHistories(
    private val viewModel: TranslationFolderRecordingsViewModel,
    private val mergedFull: List<TranslationHistoryItemDto>,
) {

    suspend operator fun invoke() {
        val uid = UserPrefs.loadUser(viewModel.appCtx)?.id ?: 0L
        // With no stored user, or an id of 0 or less, nothing is written.
        if (uid > 0L) {
            TranslationListCache.saveHistories(viewModel.appCtx, uid, mergedFull)
        }
    }
}
