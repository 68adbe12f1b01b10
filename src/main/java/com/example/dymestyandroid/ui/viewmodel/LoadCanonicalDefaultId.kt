/*
 * Reads the stored server id of the user's default translation folder, which may come back null.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

suspend fun loadCanonicalDefaultId(appCtx: Context, uid: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uid)
