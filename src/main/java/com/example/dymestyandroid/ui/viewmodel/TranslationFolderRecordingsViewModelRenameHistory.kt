/*
 * Writes a rename into the locally cached history entry for the signed-in user by setting fileName
 * to the trimmed name and filenameUpdated to 1.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

suspend fun TranslationFolderRecordingsViewModel.updateHistoryName(
    item: TranslationHistoryItemDto,
    trimmed: String
) {
    // A missing user becomes id 0, which skips the cache write.
    val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
    if (userId > 0) {
        TranslationListCache.updateHistoryById(appCtx, userId, item.id) { dto ->
            dto.copy(fileName = trimmed, filenameUpdated = 1)
        }
    }
}
