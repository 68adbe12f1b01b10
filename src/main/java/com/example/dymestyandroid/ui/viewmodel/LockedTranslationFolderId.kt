/*
 * Reads the stored default translation folder server id for a user through the view model's
 * application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationPrefs

internal suspend fun RecordTabViewModel.lockedTranslationFolderId(uidL: Long): Long? {
    return TranslationPrefs.getTranslationDefaultFolderServerId(context.applicationContext, uidL)
}
