/*
 * Does the same lookup as lockedTranslationFolderId, but the caller supplies the context rather
 * than the view model's application context.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationPrefs

internal suspend fun RecordTabViewModel.translationDefaultFolderSid(
    appCtx: Context,
    uidL: Long
): Long? = TranslationPrefs.getTranslationDefaultFolderServerId(appCtx, uidL)
