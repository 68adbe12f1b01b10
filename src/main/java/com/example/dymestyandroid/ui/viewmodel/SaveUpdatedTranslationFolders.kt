/*
 * Writes the UI state's translation folders to the translation list cache for a user, leaving out
 * any folder with a negative id.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationListCache

internal suspend fun RecordTabViewModel.saveUpdatedTranslationFolders(appCtx: Context?, uidL: Long) {
    val syncFolders = _uiState.value.translationFolders
        .filter { it.id >= 0L }
    // When no folder qualifies, nothing is written. Otherwise appCtx must be non-null, or the !!
    // throws.
    if (syncFolders.isNotEmpty()) {
        TranslationListCache.saveFolders(appCtx!!, uidL, syncFolders)
    }
}
