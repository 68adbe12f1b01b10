/*
 * Reads the user's default translation folder server id from TranslationPrefs, which may be null.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

suspend fun translationDefaultSidSynth(appCtx: Context, uidL: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
