/*
 * Writes a debug diagnostic, tagged VoiceRtc, recording why control is pending.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.logControlPending(reason: String) {
    VoiceRtcDiag.d("VoiceRtc", "control_pending reason=$reason")
}
