/*
 * Updates one cached translation history item for a user, changing only the fields that were
 * given. A non-null folderId moves the item, and a non-null trimmedName renames it and sets
 * filenameUpdated to 1.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

internal suspend fun RecordTabViewModel.updateTranslationHistoryItemCache(
    uid: Int,
    id: Long,
    folderId: Long?,
    trimmedName: String?
) {
    val appCtx = context.applicationContext
    // With both arguments null, the copy equals the old item.
    TranslationListCache.updateHistoryById(
        appCtx,
        uid.toLong(),
        id,
        transform = { old: TranslationHistoryItemDto ->
            old.copy(
                folderId = folderId ?: old.folderId,
                fileName = trimmedName ?: old.fileName,
                filenameUpdated = if (trimmedName != null) 1 else old.filenameUpdated
            )
        }
    )
}
