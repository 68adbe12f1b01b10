/*
 * Finds the logical conversation to resume for the signed-in user. It reads history items from the
 * local cache first and asks the remote repository only when the cache yields nothing usable. Both
 * lists go through the same picking rule, which can favour a voice call session. Items become
 * LogicalConversation values only when they carry a non-blank id and source type.
 */
package com.example.dymestyandroid.ai.continuity

import android.content.Context
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.storage.UserPrefs
import timber.log.Timber

private const val TAG = "LatestAssistantSession"

internal suspend fun resolveInternalSession(
    context: Context,
    preferCallSession: Boolean,
): LogicalConversation? {
    val appContext = context.applicationContext
    // A missing user or a missing id both become an empty string, so either case ends in the early
    // null return.
    val userId = UserPrefs.loadUser(appContext)?.id?.toString().orEmpty()
    if (userId.isEmpty()) {
        Timber.tag(TAG).d("resolve skip: empty userId")
        return null
    }

    val cached = AiConversationHistoryRepository.listCached(appContext, userId, 1, 10).items
    // The also block returns from the whole function, so a cache hit skips the remote call.
    pick(preferCallSession, cached)?.also { session ->
        Timber.tag(TAG).i(
            "%s",
            "resolve fromCache preferCall=$preferCallSession id=${session.aiChatSessionId.take(8)}" +
                " source=${session.historySourceType} chatType=${session.chatType}",
        )
        return session
    }

    val fresh = AiConversationHistoryRepository
        .listRemoteAndCache(appContext, userId, 1, 10, true)
        .items
    pick(preferCallSession, fresh)?.also { session ->
        Timber.tag(TAG).i(
            "%s",
            "resolve fromRemote preferCall=$preferCallSession id=${session.aiChatSessionId.take(8)}" +
                " source=${session.historySourceType} chatType=${session.chatType}",
        )
        return session
    }

    Timber.tag(TAG).d("resolve empty: no history preferCall=$preferCallSession")
    return null
}

/** Prefers a voice call session when asked, otherwise the first item with an id and a source type. */
private fun pick(
    preferCallSession: Boolean,
    items: List<AiConversationHistoryItemResp>,
): LogicalConversation? {
    if (preferCallSession) {
        // If no call session exists, or the first one lacks a usable id or source, this falls
        // through to the general rule below.
        items.firstOrNull(::isCallSession)?.toLogicalConversation()?.let { return it }
    }

    return items.firstOrNull {
        !it.conversationId.isNullOrBlank() && !it.sourceType.isNullOrBlank()
    }?.toLogicalConversation()
}

private fun isCallSession(item: AiConversationHistoryItemResp): Boolean {
    val source = item.sourceType?.trim().orEmpty()
    val chat = item.chatType?.trim().orEmpty()
    return source.equals("ai_voice", ignoreCase = true) ||
        chat.equals("voice", ignoreCase = true)
}

/**
 * Fields are trimmed before they are checked, so whitespace-only ids or sources yield null. A
 * missing chat type becomes voice for ai_voice sources and text for any other source.
 */
private fun AiConversationHistoryItemResp.toLogicalConversation(): LogicalConversation? {
    val conversationId = conversationId?.trim()
    if (conversationId.isNullOrEmpty()) return null
    val sourceType = sourceType?.trim()
    if (sourceType.isNullOrEmpty()) return null
    val explicitChatType = chatType?.trim()
    val resolvedChatType = when {
        !explicitChatType.isNullOrEmpty() -> explicitChatType
        sourceType.equals("ai_voice", ignoreCase = true) -> "voice"
        else -> "text"
    }
    return LogicalConversation(
        aiChatSessionId = conversationId,
        historySourceType = sourceType,
        chatType = resolvedChatType,
    )
}
