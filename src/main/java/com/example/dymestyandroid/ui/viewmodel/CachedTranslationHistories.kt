/*
 * Reads a user's cached translation history from TranslationListCache, in two forms that differ in
 * the type of user id they take.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache

/** 读取本地翻译历史缓存。 */
internal suspend fun loadCachedTranslationHistories(
    appCtx: Context,
    uidL: Long,
): List<TranslationHistoryItemDto> = TranslationListCache.loadHistories(appCtx, uidL)

/**
 * The Int uid is widened with toLong, so it reads the same cache entry as the Long form for that
 * user.
 */
suspend fun cachedTranslationHistories(appCtx: Context, uid: Int): List<TranslationHistoryItemDto>? =
    TranslationListCache.loadHistories(appCtx, uid.toLong())
