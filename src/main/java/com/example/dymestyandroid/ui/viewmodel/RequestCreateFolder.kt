/*
 * Sends a create-folder request for the given name; any thrown exception yields null instead of
 * reaching the caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationFolderCreateReq
import com.example.dymestyandroid.api.handle

internal suspend fun TranslationFolderRecordingsViewModel.requestCreateFolder(name: String) =
    runCatching { handle(service.createTranslationFolder(TranslationFolderCreateReq(name))) }.getOrNull()
