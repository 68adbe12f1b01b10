/*
 * Asks the server to batch-remove the given history ids; any thrown exception yields null rather
 * than propagating.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationBatchRemoveReq
import com.example.dymestyandroid.api.handle

internal suspend fun TranslationFolderRecordingsViewModel.requestRemoveHistories(ids: List<Long>) =
    runCatching { handle(service.removeTranslationHistories(TranslationBatchRemoveReq(ids))) }.getOrNull()
