/*
 * Asks the server to create a session for a record with the view model's current chat type, and
 * turns any exception into null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.SessionCreateResp

internal class CreateSessionRequest(
    private val model: AiChatViewModel,
    private val rid: Long,
) {
    suspend operator fun invoke(): ApiResponse<SessionCreateResp>? =
        runCatching { model.repository.createSession(model.getChatTypeForApi(), rid) }.getOrNull()
}
