/*
 * Reads the user's stored translation default-folder server id from TranslationPrefs, which may be
 * null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationPrefs

internal suspend fun RecordTabViewModel.lockedTranslationDefaultFolderServerId(uidL: Long): Long? =
    TranslationPrefs.getTranslationDefaultFolderServerId(context.applicationContext, uidL)
