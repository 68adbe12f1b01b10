/*
 * Writes the record tab's in-memory folders with non-negative ids to the user's translation list
 * cache, skipping the write when none remain.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationListCache

/**
 * 将当前内存中 id >= 0 的文件夹列表写入翻译列表缓存。
 */
internal suspend fun saveTranslationFolders(model: RecordTabViewModel, appCtx: Context, uidL: Long) {
    val folders = model.uiState.value.translationFolders
        .filter { it.id >= 0L }
    if (folders.isNotEmpty()) {
        TranslationListCache.saveFolders(appCtx, uidL, folders)
    }
}
