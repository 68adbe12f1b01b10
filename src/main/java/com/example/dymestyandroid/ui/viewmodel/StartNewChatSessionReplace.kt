/*
 * Replaces the stored session list under the scope key built from chat type and id, returning a
 * failure instead of throwing.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.data.aichat.AiChatSessionStore

internal suspend fun AiChatViewModel.replaceChatSessions(
    ct: String,
    rid: Long?,
    updatedSessions: List<SessionList>,
): Result<Unit> = runCatching {
    AiChatSessionStore.replace(
        appCtx,
        sessionScopeKey(ct, rid),
        updatedSessions,
    )
}
