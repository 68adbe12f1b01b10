/*
 * Requests a new session with the API chat type and optional business id; any thrown exception
 * yields null instead of propagating.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.SessionCreateResp

internal suspend fun AiChatViewModel.createChatSession(rid: Long?): ApiResponse<SessionCreateResp>? {
    return runCatching {
        repository.createSession(
            chatType = getChatTypeForApi(),
            businessId = rid,
        )
    }.getOrNull()
}
