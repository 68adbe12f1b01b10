/*
 * Reads the whole cached history list for a user while loading the next page.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

/**
 * Returns everything TranslationListCache.loadHistories gives back, with no paging or filtering
 * here.
 */
private suspend fun loadNextPageCachedFull(
    appCtx: Context,
    uidL: Long,
): List<TranslationHistoryItemDto> = TranslationListCache.loadHistories(appCtx, uidL)
