/*
 * Hands the failed ids and the moving items to the view model's revertCacheFolderIds, which does
 * all the cache work.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto

internal class MoveHistoriesRevertCache(
        private val model: TranslationFolderRecordingsViewModel,
        private val failedIds: Set<Long>,
        private val movingItems: List<TranslationHistoryItemDto>
) {
        suspend operator fun invoke() {
                model.revertCacheFolderIds(failedIds, movingItems)
        }
}
