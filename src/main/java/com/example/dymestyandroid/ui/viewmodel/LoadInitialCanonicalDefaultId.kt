/*
 * Reads the stored default translation folder server id for a user during initial loading.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

/**
 * Passes the TranslationPrefs result straight through, so null comes back unchanged.
 */
private suspend fun loadInitialCanonicalDefaultId(appCtx: Context, uidL: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
