/*
 * Loads the cached folders and the stored default folder id for the move-target list in one call.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs

/**
 * The pair holds the cached folders first and the default id second; loadFolders runs before the
 * prefs read.
 */
private suspend fun loadMoveTargetsFoldersAndDefaultId(
    appCtx: Context,
    uidL: Long,
): Pair<List<TranslationFolderDto>, Long?> =
    TranslationListCache.loadFolders(appCtx, uidL) to
        TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
