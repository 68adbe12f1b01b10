/*
 * Sends a rename for one translation history, keeping its current folder id, and returns the
 * handled response.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle

internal suspend fun TranslationFolderRecordingsViewModel.requestRenameHistory(
    item: TranslationHistoryItemDto,
    trimmed: String
): ApiResponse<Any>? {
    // Any exception from the request or from handle() yields null instead of propagating.
    return runCatching {
        val resp = service.updateTranslationHistory(
            TranslationHistoryUpdateReq(
                id = item.id,
                folderId = item.folderId,
                fileName = trimmed
            )
        )
        resp.handle()
    }.getOrNull()
}
