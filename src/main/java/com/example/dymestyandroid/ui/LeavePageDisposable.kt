/*
 * Returned from a Compose DisposableEffect, it records a leave_page event when the effect is
 * disposed, using the session values captured at construction.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class LeavePageDisposable(
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String
) : DisposableEffectResult {
    override fun dispose() {
        logAiChatPageEvent(
            context = context,
            chatType = chatType,
            recordingServerId = recordingServerId,
            sessionId = activeSessionId,
            action = "leave_page"
        )
    }
}
