/*
 * Merges a newly created folder into the user's cached folder list and saves the result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

/** ViewModel 在 IO 线程：合并并写入文件夹缓存（丢弃 id 为负的条目）。 */
internal suspend fun TranslationFolderRecordingsViewModel.saveCreatedFolder(created: TranslationFolderDto) {
    val uid = UserPrefs.loadUser(appCtx)?.id ?: 0L
    if (uid <= 0L) return
    val prev = TranslationListCache.loadFolders(appCtx, uid)
    // A cached entry with the same id is replaced and the new folder is appended, so ids [3,-1]
    // plus 5 give [3,5].
    val merged = (prev.filter { it.id != created.id } + created).filter { it.id >= 0L }
    TranslationListCache.saveFolders(appCtx, uid, merged)
}
