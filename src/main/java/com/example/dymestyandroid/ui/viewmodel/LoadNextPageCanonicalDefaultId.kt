/*
 * Reads the stored default folder server id for a user while loading the next page.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

/**
 * Same TranslationPrefs read as the initial load; null means no stored id.
 */
private suspend fun loadNextPageCanonicalDefaultId(
    appCtx: Context,
    uidL: Long,
): Long? = TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
