/*
 * Writes every given message id cache entry in one call, using the view model's application
 * context.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.AiChatMessageIdCache

/**
 * 将 [cacheEntries] 批量写入 [AiChatMessageIdCache]。
 */
internal fun AssistantChatViewModel.rememberMessageIdCacheEntries(
    cacheEntries: List<AiChatMessageIdCache.Entry>,
) {
    AiChatMessageIdCache.rememberAll(appCtx, cacheEntries)
}
