/*
 * Finds one resumable conversation and prefetches details for that single conversation. It looks
 * first in the cached first page of 20 items and asks the server only when the cache yields none.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context
import timber.log.Timber

/**
 * One-shot prefetch for the most-recent resumable conversation.
 */
internal suspend fun prefetchLatestResumable(app: Context, userId: String) {
    val cachedPage = runCatching {
        AiConversationHistoryRepository.listCached(
            app, userId, pageNum = 1, pageSize = 20,
        )
    }.getOrNull()
    val firstCached = AiHistoryPrefetch.firstResumableHistoryItem(cachedPage?.items.orEmpty())
    // The remote list is fetched only when the cache read fails or has no resumable item. A failed
    // remote call also gives null, which leads to the no-session return below.
    val item = firstCached ?: run {
        val resp = runCatching {
            AiConversationHistoryRepository.listRemoteAndCache(
                app, userId,
                pageNum = 1,
                pageSize = 20,
            )
        }.getOrNull()
        AiHistoryPrefetch.firstResumableHistoryItem(resp?.items.orEmpty())
    }
    if (item == null) {
        Timber.tag("AiHistoryPrefetch").d("prefetchLatestResumable: no resumable session")
        return
    }
    AiHistoryPrefetch.prefetchConversationDetails(
        app,
        userId,
        listOf(item),
    )
}
