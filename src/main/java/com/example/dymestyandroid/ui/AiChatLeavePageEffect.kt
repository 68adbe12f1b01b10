/*
 * Compose DisposableEffect result whose dispose logs a "leave_page" AI chat page event with the
 * chat type, recording server id and session id captured at construction.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

private class AiChatLeavePageEffect(
    private val context: Context,
    private val chatTypeArg: String,
    private val recordingServerIdArg: Long,
    private val activeSessionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        logAiChatPageEvent(
            context = context,
            chatType = chatTypeArg,
            recordingServerId = recordingServerIdArg,
            sessionId = activeSessionId,
            action = "leave_page",
        )
    }
}
