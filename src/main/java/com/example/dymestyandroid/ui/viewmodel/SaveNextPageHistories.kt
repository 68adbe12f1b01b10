/*
 * Writes the full history list into the per-user cache.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

/**
 * The list is stored exactly as the caller passes it in.
 */
private suspend fun saveNextPageHistories(
    appCtx: Context,
    uidL: Long,
    purgedFull: List<TranslationHistoryItemDto>,
) {
    // A user id of zero or below skips the write silently, so nothing is cached.
    if (uidL > 0L) TranslationListCache.saveHistories(appCtx, uidL, purgedFull)
}
