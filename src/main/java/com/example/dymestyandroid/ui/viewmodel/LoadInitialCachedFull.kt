/*
 * Returns the cached translation history list stored for the given user id, read through the view
 * model's application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

internal class LoadInitialCachedFull(
    private val viewModel: TranslationFolderRecordingsViewModel,
    private val uidL: Long,
) {

    suspend operator fun invoke(): List<TranslationHistoryItemDto> =
        TranslationListCache.loadHistories(viewModel.appCtx, uidL)
}
