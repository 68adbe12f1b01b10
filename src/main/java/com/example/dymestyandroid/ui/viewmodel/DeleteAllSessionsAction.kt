/*
 * Wipes the local messages of each listed session, then clears the session scope keyed by ct and
 * bid, with everything wrapped in a Result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aichat.AiChatMessageStore
import com.example.dymestyandroid.data.aichat.AiChatSessionStore

private class DeleteAllSessionsAction(
    private val sessionIds: List<String>,
    private val model: AiChatViewModel,
    private val ct: String,
    private val bid: Long?,
) {
    suspend operator fun invoke() = runCatching {
        // A failed delete is swallowed, so the loop and the scope clear still run.
        sessionIds.forEach { id -> runCatching { AiChatMessageStore.delete(model.appCtx, id) } }
        AiChatSessionStore.clearScope(model.appCtx, model.sessionScopeKey(ct, bid))
    }
}
