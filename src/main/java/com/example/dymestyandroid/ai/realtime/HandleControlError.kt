/*
 * On control errors, a session-ended signal stops recovery, keeps the channel closed and ends the
 * session; other messages reach the business pipeline only if typed error.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState

import org.json.JSONObject

internal suspend fun RealtimeVoiceSessionManager.handleControlError(
    attempt: Long,
    json: JSONObject,
) {
    if (attempt != sessionAttempt) return
    VoiceRtcLogger.warn("control error", json)
    // Blank code or message become null before classification.
    val code = json.optString("code").takeIf { it.isNotBlank() }
    val message = json.optString("message").takeIf { it.isNotBlank() }
    if (VoiceInputRecoveryCodes.isSessionEnded(code, message)) {
        VoiceRtcDiag.w(
            "VoiceRtc",
            "control session_ended attempt=$attempt sid=${sessionId?.take(8)} code=$code msg=$message → stop recovery + finish",
        )
        cancelRtcRecoveryWork("session_ended")
        controlChannel?.stopDesiredOpen(true, "session_ended")
        // Recovery and the channel are stopped even here; only the server-end finish is skipped
        // when the user ended or the state is already idle.
        if (userInitiatedEnd || _state.value == AIConvState.IDLE) return
        runCatching { finishDueToServerEnd("session_ended") }
        return
    }
    if (json.optString("type") != "error") return
    processInboundBusinessEvent(json, "control")
}
