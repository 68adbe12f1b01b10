/*
 * Sends a rename request for one history item and returns the handled response, or null if the
 * request or its handling throws.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle
import kotlin.coroutines.cancellation.CancellationException

suspend fun TranslationFolderRecordingsViewModel.updateHistoryRequest(
    item: TranslationHistoryItemDto,
    trimmed: String
): ApiResponse<Any>? {
    // Any exception from the request or from handle() becomes null instead of propagating, except cancellation.
    return runCatching {
        // The request carries the item's current folderId unchanged alongside the new name, so
        // only fileName differs from the stored values.
        service.updateTranslationHistory(
            TranslationHistoryUpdateReq(
                id = item.id,
                folderId = item.folderId,
                fileName = trimmed
            )
        ).handle()
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
