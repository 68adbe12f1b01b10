/*
 * Reads one user's cached translation history list from TranslationListCache, suspending until the
 * cache hands back the list.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

suspend fun loadCachedFullHistories(appCtx: Context, uid: Long): List<TranslationHistoryItemDto> =
    TranslationListCache.loadHistories(appCtx, uid)
