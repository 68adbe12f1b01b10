/*
 * Writes folders and histories to TranslationListCache for one user, skipping folders with
 * negative ids and writing histories only when the caller marks them authoritative.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

/** 写入翻译文件夹与翻译历史缓存（仅对非负文件夹 id 落盘）。 */
internal suspend fun persistTranslationFoldersAndHistories(
    appCtx: Context,
    uidL: Long,
    folders: List<TranslationFolderDto>,
    historiesAuthoritative: Boolean,
    histories: List<TranslationHistoryItemDto>,
) {
    // Negative ids are dropped, so ids [-1, 3] save only folder 3.
    val foldersToSave = folders.filter { it.id >= 0L }
    if (foldersToSave.isNotEmpty()) {
        TranslationListCache.saveFolders(appCtx, uidL, foldersToSave)
    }
    if (historiesAuthoritative) {
        TranslationListCache.saveHistories(appCtx, uidL, histories)
    }
}
