/*
 * Overwrites the stored session list for one chat type and record, under the view model's scope
 * key, and returns any exception as a failed Result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.data.aichat.AiChatSessionStore

internal class ReplaceSessionsJob(
    private val model: AiChatViewModel,
    private val ct: String,
    private val rid: Long,
    private val updatedSessions: List<SessionList>,
) {
    suspend operator fun invoke(): kotlin.Result<Unit> = runCatching {
        val scope = model.sessionScopeKey(ct, rid)
        AiChatSessionStore.replace(model.appCtx, scope, updatedSessions)
    }
}
