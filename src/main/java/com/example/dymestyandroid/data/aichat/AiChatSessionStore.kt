/*
 * Maps between the API's SessionList values and cached session rows, kept apart by a scope key.
 * list reads a scope's rows back as SessionList. replace rewrites a scope's rows from a list whose
 * order is kept in sortOrder, and clearScope reuses replace with no sessions.
 */
package com.example.dymestyandroid.data.aichat

import android.content.Context
import com.example.dymestyandroid.api.SessionList

object AiChatSessionStore {
    /**
     * The limit, 50 by default, is passed to the DAO query unchanged. Fields outside SessionList,
     * such as sortOrder, are dropped in the mapping.
     */
    suspend fun list(context: Context, scopeKey: String, limit: Int = 50): List<SessionList> {
        return AiChatSessionDatabase.get(context)
            .aiChatSessionDao()
            .listByScope(scopeKey = scopeKey, limit = limit)
            .map { entity ->
                SessionList(
                    sessionId = entity.sessionId,
                    title = entity.title,
                    chatType = entity.chatType,
                    audioRecordId = entity.audioRecordId,
                    lastMessageAt = entity.lastMessageAt,
                )
            }
    }

    /**
     * The row key joins scope and session id with an underscore: scope "u1" and session "abc" give
     * "u1_abc". The first session in the list gets sortOrder 0, the second 1, and so on.
     */
    suspend fun replace(context: Context, scopeKey: String, sessions: List<SessionList>) {
        // The position in the given list is stored as the sort order.
        val entities = sessions.mapIndexed { index, session ->
            AiChatSessionEntity(
                scopeSessionId = "${scopeKey}_${session.sessionId}",
                scopeKey = scopeKey,
                sessionId = session.sessionId,
                title = session.title,
                chatType = session.chatType,
                audioRecordId = session.audioRecordId,
                lastMessageAt = session.lastMessageAt,
                sortOrder = index,
            )
        }
        AiChatSessionDatabase.get(context).aiChatSessionDao().replaceByScope(scopeKey, entities)
    }

    suspend fun clearScope(context: Context, scopeKey: String) {
        // Clearing goes through the same replaceByScope path as a normal replace, just with no
        // entities.
        replace(context, scopeKey, emptyList())
    }
}
