/*
 * Writes folders fetched from the API into the per-user folder cache.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.storage.TranslationListCache

/** Caches only folders with a non-negative id. */
private suspend fun saveMoveTargetFolders(
    appCtx: Context,
    uidL: Long,
    fromApi: List<TranslationFolderDto>,
) {
    // For example, API ids [-1, 0, 5] store folders 0 and 5; fromApi itself is left unchanged.
    TranslationListCache.saveFolders(appCtx, uidL, fromApi.filter { it.id >= 0L })
}
