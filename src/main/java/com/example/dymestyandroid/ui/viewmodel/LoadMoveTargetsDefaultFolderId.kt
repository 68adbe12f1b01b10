/*
 * Resolves the default folder server id used when listing move targets.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.storage.TranslationDefaultFolderBootstrap

/**
 * Goes through TranslationDefaultFolderBootstrap.ensureDefaultFolderServerId, unlike the plain
 * TranslationPrefs reads used for initial and next-page loading.
 */
private suspend fun loadMoveTargetsDefaultFolderId(
    appCtx: Context,
    uidL: Long,
): Long? = TranslationDefaultFolderBootstrap.ensureDefaultFolderServerId(appCtx, uidL)
