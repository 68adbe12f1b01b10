/*
 * Returns the default translation folder server id stored for uid, read straight from
 * TranslationPrefs.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

internal suspend fun defaultFolderIdForServerSave(context: Context, uid: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(context, uid)
