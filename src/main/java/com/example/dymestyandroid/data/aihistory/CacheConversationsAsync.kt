/*
 * Stores a conversation list through the repository's cache while keeping failures from reaching
 * the caller: cancellation is rethrown, anything else becomes a warning.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryItemResp

import java.util.concurrent.CancellationException

private suspend fun cacheConversationsAsync(
    context: Context,
    userId: String,
    items: List<AiConversationHistoryItemResp>,
) {
    runCatching { AiConversationHistoryRepository.cacheConversations(context, userId, items) }
        .onFailure { err ->
            if (err is CancellationException) throw err
            // The list stays uncached and nothing is retried.
            VoiceRtcDiag.w("AiHistoryRepo", "cacheConversations async failed: ${err.message}")
        }
}
