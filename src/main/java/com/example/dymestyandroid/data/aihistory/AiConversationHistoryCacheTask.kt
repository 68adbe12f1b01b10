/*
 * Stores a user's conversation history items through the repository and turns any failure into a
 * warning log, so a caching error never reaches the caller.
 */
package com.example.dymestyandroid.data.aihistory

import android.content.Context

import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.api.AiConversationHistoryItemResp

import java.util.concurrent.CancellationException

internal suspend fun cacheConversationsInBackground(
    context: Context,
    userId: String,
    items: List<AiConversationHistoryItemResp>
) {
    // Cancellation is rethrown so the coroutine still stops. Every other error only produces the
    // log line.
    runCatching {
        AiConversationHistoryRepository.cacheConversations(
            context = context,
            userId = userId,
            items = items
        )
    }.onFailure { e ->
        if (e is CancellationException) throw e
        VoiceRtcDiag.w("AiHistoryRepo", "cacheConversations async failed: ${e.message}")
    }
}
