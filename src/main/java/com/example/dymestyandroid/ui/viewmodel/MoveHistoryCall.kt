/*
 * Moves one history item to the target folder with an update request and reports the outcome as a
 * MoveResult.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle

internal class MoveHistoryCall(
        private val model: TranslationFolderRecordingsViewModel,
        private val targetFolderId: Long?
) {
        suspend operator fun invoke(id: Long): MoveResult {
                // Exceptions from the request or handle() are caught and become null rather than
                // propagating.
                val result = runCatching {
                        model.service.updateTranslationHistory(
                                        TranslationHistoryUpdateReq(
                                                        id,
                                                        targetFolderId,
                                                        null
                                        )
                                )
                                .handle()
                }.getOrNull()

                // Success needs a result with code 200; an exception yields false with an empty
                // message.
                val success = result != null && result.code == 200
                return MoveResult(id, success, result?.message ?: "")
        }
}
