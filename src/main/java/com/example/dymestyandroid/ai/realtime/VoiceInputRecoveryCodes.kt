package com.example.dymestyandroid.ai.realtime

/**
 * Error codes and close reasons from the voice control plane that tell the client the server-side
 * session is gone, so recovery (reconnect, resubscribe) must stop and the call ends.
 */
internal object VoiceInputRecoveryCodes {
    private val SESSION_ENDED_CODES = setOf(
        "session_ended",
        "session_not_found",
        "voice_session_ended",
        "voice_session_not_found",
    )

    /** True when [code] or [message] names an ended or unknown session. */
    fun isSessionEnded(code: String?, message: String?): Boolean {
        val c = code?.trim()?.lowercase().orEmpty()
        if (c in SESSION_ENDED_CODES) return true
        val m = message?.trim()?.lowercase().orEmpty()
        if (m.isEmpty()) return false
        return SESSION_ENDED_CODES.any { m.contains(it) } || m.contains("session ended")
    }
}
