/*
 * Applies a rename to the cached translation list of the stored user, setting the entry's
 * syncState to 1.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun TranslationFolderRecordingsViewModel.updateRenamedHistoryCache(
    item: TranslationHistoryItemDto,
    trimmed: String
) {
    val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
    // With no stored user the id falls back to 0, and the cache is left untouched.
    if (userId > 0L) {
        TranslationListCache.updateHistoryById(appCtx, userId, item.id) {
            it.copy(name = trimmed, syncState = 1)
        }
    }
}
