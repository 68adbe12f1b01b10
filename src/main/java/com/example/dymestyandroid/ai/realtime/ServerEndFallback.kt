/*
 * Fallback that waits, then ends the session locally if the server's conversation_end is still
 * awaited.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState
import kotlinx.coroutines.delay

/** 安全网：ending 后迟迟未收到 conversation_end 时在本地结束会话。 */
internal suspend fun RealtimeVoiceSessionManager.scheduleServerEndFallback(
    delayMs: Long,
    trigger: String,
) {
    delay(delayMs)
    // A cleared flag means the end signal arrived meanwhile.
    if (!awaitingServerConversationEnd) return
    // Another path is already ending the session, so only the watch is cleared.
    if (userInitiatedEnd || endingInFlight.get() || _state.value == AIConvState.IDLE) {
        clearServerEndingWatch()
        return
    }
    VoiceRtcDiag.w(
        "VoiceRtc",
        "⚠ conversation_end missing after ending → client safety net trigger=$trigger reason=$serverEndReason delayMs=$delayMs",
    )
    finishDueToServerEnd(serverEndReason)
}
