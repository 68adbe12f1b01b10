/*
 * Drops the listed folders and the histories inside them from TranslationListCache, converting the
 * Int uid to Long for the call.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationListCache

internal suspend fun RecordTabViewModel.removeTranslationFoldersInFolders(uid: Int, idsToRemove: List<Long>) {
    TranslationListCache.removeFoldersAndHistoriesInFolders(
        context.applicationContext,
        uid.toLong(),
        idsToRemove,
    )
}
