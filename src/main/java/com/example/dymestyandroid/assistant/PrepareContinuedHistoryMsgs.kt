/*
 * Builds the message list used to continue an earlier conversation from locally cached history. It
 * loads the current user, fetches that user's cached tail of the conversation for the given
 * source, and maps it through ContinuedHistoryMapper. A missing user or any failure gives an empty
 * list.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository

import timber.log.Timber

internal suspend fun prepareContinuedHistoryMsgs(
    context: Context,
    source: String,
    conversationId: String
): List<AIConvMessage> {
    val user = loadCurrentUser(context.applicationContext)
    val effectiveUserId = user?.id?.toString().orEmpty()
    // A null user or null id becomes an empty string, so no lookup happens.
    if (effectiveUserId.isEmpty()) return emptyList()
    // Any exception from the cache read or the mapping is logged with only the first 8 characters
    // of the id and becomes an empty list.
    return runCatching {
        val detail = AiConversationHistoryRepository.detailCachedTail(
            context.applicationContext,
            effectiveUserId,
            source,
            conversationId,
            50
        )
        ContinuedHistoryMapper.fromHistoryDetail(detail.messages)
    }.onFailure { t ->
        Timber.tag("ConnDebug").w(t, "prepareContinuedHistory cache failed id=${conversationId.take(8)}")
    }.getOrDefault(emptyList())
}
