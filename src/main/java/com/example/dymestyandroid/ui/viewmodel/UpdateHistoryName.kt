/*
 * Renames or moves one history entry in the signed-in user's cached list by copying the matching
 * item with only the given fields changed.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs

/**
 * 在当前用户的列表缓存中更新指定历史的文件夹和文件名；为 `null` 的参数保持原值，未登录时不做处理。
 */
internal suspend fun updateHistoryName(
    model: RecordHistoryViewModel,
    id: Long,
    folderId: Long?,
    trimmedName: String?,
) {
    val uid = UserPrefs.loadUser(model.getAppCtx())?.id ?: 0L
    if (uid <= 0L) return
    // The lambda receives the cached item for id and returns its replacement.
    TranslationListCache.updateHistoryById(model.getAppCtx(), uid, id) { it: TranslationHistoryItemDto ->
        val nextFolderId = folderId ?: it.folderId
        // A non-null name also sets filenameUpdated to 1; for example, a null folderId with name
        // "a" keeps the folder but renames the entry.
        it.copy(
            folderId = nextFolderId,
            fileName = trimmedName ?: it.fileName,
            filenameUpdated = if (trimmedName != null) 1 else it.filenameUpdated
        )
    }
}
