/*
 * Removes the given history ids from the current user's local translation cache.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

/** ViewModel 在 IO 线程调用。 */
internal suspend fun TranslationFolderRecordingsViewModel.removeHistories(ids: List<Long>) {
    val uid = UserPrefs.loadUser(appCtx)?.id ?: 0L
    // With no stored user or a non-positive id, nothing is removed.
    if (uid <= 0L) return
    TranslationListCache.removeHistories(appCtx, uid, ids)
}
