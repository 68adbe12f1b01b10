/*
 * Removes translation histories with the given ids from TranslationListCache, converting the Int
 * uid to Long.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationListCache

internal suspend fun RecordTabViewModel.removeTranslationHistoriesInFolders(uid: Int, ids: List<Long>) {
    TranslationListCache.removeHistories(context.applicationContext, uid.toLong(), ids)
}
