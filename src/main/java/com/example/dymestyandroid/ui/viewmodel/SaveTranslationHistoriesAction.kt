/*
 * Writes a merged list of translation history items to TranslationListCache for a Long user id,
 * through the context passed in.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

internal class SaveTranslationHistoriesAction(
    private val appCtx: Context,
    private val uidL: Long,
    private val mergedFull: List<TranslationHistoryItemDto>
) {
    suspend operator fun invoke() {
        TranslationListCache.saveHistories(appCtx, uidL, mergedFull)
    }
}
