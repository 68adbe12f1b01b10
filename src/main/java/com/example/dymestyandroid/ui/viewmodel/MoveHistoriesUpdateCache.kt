/*
 * Passes the id set and target folder to the view model's updateCacheFolderIds; a null target is
 * forwarded unchanged.
 */
package com.example.dymestyandroid.ui.viewmodel

internal class MoveHistoriesUpdateCache(
        private val model: TranslationFolderRecordingsViewModel,
        private val idSet: Set<Long>,
        private val targetFolderId: Long?
) {
        suspend operator fun invoke() {
                model.updateCacheFolderIds(idSet, targetFolderId)
        }
}
