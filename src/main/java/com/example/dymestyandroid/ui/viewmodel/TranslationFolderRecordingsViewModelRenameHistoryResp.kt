package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle

suspend fun TranslationFolderRecordingsViewModel.updateHistoryRequest(
    item: TranslationHistoryItemDto,
    trimmed: String
): ApiResponse<Any>? {
    // Any exception from the request or from handle() becomes null instead of propagating.
    return runCatching {
        service.updateTranslationHistory(
            TranslationHistoryUpdateReq(
                id = item.id,
                folderId = item.folderId,
                fileName = trimmed
            )
        ).handle()
    }.getOrNull()
}
