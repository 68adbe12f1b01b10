/*
 * Saves a merged list of translation folders to TranslationListCache under the user's id, turned
 * from Int to Long, through the application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.storage.TranslationListCache

internal class SaveTranslationFoldersAction(
    private val viewModel: RecordTabViewModel,
    private val uidInt: Int,
    private val merged: List<TranslationFolderDto>
) {
    suspend operator fun invoke() {
        TranslationListCache.saveFolders(viewModel.context.applicationContext, uidInt.toLong(), merged)
    }
}
