/*
 * Turns the voice reducer's i18n keys and session phases into Android string resources, and turns
 * server error stage names into a MappedError holding the key, the recovery to offer and the
 * flags. stringResForKey is the one key lookup, and statusResForPhase calls it first so that a
 * known hint overrides any phase. mapErrorStage trims and lowercases the stage, and any unlisted
 * or null stage becomes a generic error that can be retried. Every function is a pure lookup over
 * immutable data, so callers may call them in any order.
 */
package com.example.dymestyandroid.ai.realtime

import androidx.annotation.StringRes
import com.example.dymestyandroid.R

/**
 * Maps the reducer's i18n keys ("voice.error.*", "voice.status.*") and session phases to string
 * resources, and server error stages to the recoverable error shown in the call UI.
 */
object VoiceUiI18n {

    /** How one server error stage is shown and recovered. */
    internal data class MappedError(
        val i18nKey: String,
        val recovery: VoiceErrorRecovery,
        val textFallback: Boolean = false,
        val returnToListening: Boolean = false,
    )

    /**
     * Keys must match exactly after trimming, including case, so "Voice.status.reconnected" misses
     * while " voice.status.reconnected " hits. A miss gives null, and callers then fall back to
     * the phase.
     */
    private val KEY_TO_RES: Map<String, Int> = mapOf(
        "voice.error.aiInterrupted" to R.string.voice_error_ai_interrupted,
        "voice.error.aiStart" to R.string.voice_error_ai_start,
        "voice.error.audioOutputFailed" to R.string.voice_error_audio_output_failed,
        "voice.error.authExpired" to R.string.voice_error_auth_expired,
        "voice.error.generic" to R.string.voice_error_generic,
        "voice.error.languageProtocol" to R.string.voice_error_language_protocol,
        "voice.error.languageUpdate" to R.string.voice_error_language_update,
        "voice.error.microphonePermissionDenied" to R.string.voice_error_microphone_permission_denied,
        "voice.error.responseTimeout" to R.string.voice_error_response_timeout,
        "voice.error.rtcDisconnected" to R.string.voice_error_rtc_disconnected,
        "voice.error.sessionNotFound" to R.string.voice_error_session_not_found,
        "voice.error.sessionRequestRejected" to R.string.voice_error_session_request_rejected,
        "voice.error.sessionServerError" to R.string.voice_error_session_server_error,
        "voice.error.tokenRefreshFailed" to R.string.voice_error_token_refresh_failed,
        "voice.error.transportOrStt" to R.string.voice_error_transport_or_stt,
        "voice.error.voiceStopped" to R.string.voice_error_voice_stopped,
        "voice.error.voiceTimeout" to R.string.voice_error_voice_timeout,
        "voice.error.voiceUnavailable" to R.string.voice_error_voice_unavailable,
        "voice.status.waitingForMore" to R.string.voice_status_waiting_for_more,
        "voice.status.userWaiting" to R.string.voice_status_user_waiting,
        "voice.status.transcriptHeld" to R.string.voice_status_transcript_held,
        "voice.status.updatingRequest" to R.string.voice_status_updating_request,
        "voice.status.reconnected" to R.string.voice_status_reconnected,
    )

    /** String resource for an i18n key, or null when the key is unknown. */
    @StringRes
    fun stringResForKey(key: String?): Int? = key?.trim()?.let { KEY_TO_RES[it] }

    /**
     * Status line for the phase. A known hint key wins; in the listening phases what is actually
     * audible (agent audio still decoding, the local mic speaking) decides the line.
     */
    @StringRes
    fun statusResForPhase(
        phase: VoiceSessionPhase,
        hintKey: String?,
        agentSpeaking: Boolean,
        userSpeaking: Boolean,
    ): Int {
        // A known hint beats every phase, even Ended: Speaking with hint
        // "voice.status.userWaiting" shows voice_status_user_waiting. A null, blank or unknown
        // hint falls through to the phase mapping.
        stringResForKey(hintKey)?.let { return it }
        // This is a when expression with no else branch, so it must cover every VoiceSessionPhase.
        // A newly added phase will not compile until it gets a line here.
        return when (phase) {
            // The three phases before the session is ready share a single connecting line.
            VoiceSessionPhase.Idle,
            VoiceSessionPhase.Connecting,
            VoiceSessionPhase.WaitingReady -> R.string.voice_status_connecting
            VoiceSessionPhase.Greeting -> R.string.voice_status_greeting
            // In the two listening phases the phase itself does not pick the text; the live audio
            // flags do.
            VoiceSessionPhase.Listening,
            VoiceSessionPhase.UserSpeaking -> when {
                // Agent audio is checked first, so when both flags are true the line reads
                // speaking. For example, Listening with agentSpeaking=true and userSpeaking=true
                // gives voice_status_speaking.
                agentSpeaking -> R.string.voice_status_speaking
                userSpeaking -> R.string.voice_status_user_speaking
                else -> R.string.voice_status_listening
            }
            // This uses the same resource that the hint key "voice.status.transcriptHeld" maps to,
            // so the phase and the hint show identical text.
            VoiceSessionPhase.EndCandidate -> R.string.voice_status_transcript_held
            VoiceSessionPhase.Finalizing -> R.string.voice_status_finalizing
            VoiceSessionPhase.Thinking -> R.string.voice_status_thinking
            VoiceSessionPhase.Speaking -> R.string.voice_status_speaking
            VoiceSessionPhase.InterruptCandidate -> R.string.voice_status_interrupt_candidate
            VoiceSessionPhase.Ending -> R.string.voice_status_ending
            VoiceSessionPhase.Ended -> R.string.voice_status_ended
            // Reconnecting has its own line, separate from the connecting line used before the
            // first ready.
            VoiceSessionPhase.Reconnecting -> R.string.voice_status_reconnecting
        }
    }

    /**
     * Maps the stage of a server "error" event. Failures in recognising or producing a single
     * reply return the session to listening; the rest keep the phase and offer their recovery.
     */
    internal fun mapErrorStage(stage: String?): MappedError =
        when (stage?.trim()?.lowercase()) {
            "stt", "asr", "transport" ->
                MappedError("voice.error.transportOrStt", VoiceErrorRecovery.Retry, returnToListening = true)
            "llm", "ai", "ai_start" ->
                MappedError("voice.error.aiStart", VoiceErrorRecovery.Retry, returnToListening = true)
            "ai_interrupted" ->
                MappedError("voice.error.aiInterrupted", VoiceErrorRecovery.Retry, returnToListening = true)
            "response_timeout", "timeout" ->
                MappedError("voice.error.responseTimeout", VoiceErrorRecovery.Retry, returnToListening = true)
            "tts", "voice" ->
                MappedError("voice.error.voiceUnavailable", VoiceErrorRecovery.TextFallback, textFallback = true, returnToListening = true)
            "voice_timeout" ->
                MappedError("voice.error.voiceTimeout", VoiceErrorRecovery.Retry, returnToListening = true)
            "voice_stopped" ->
                MappedError("voice.error.voiceStopped", VoiceErrorRecovery.Retry, returnToListening = true)
            "language", "language_protocol" ->
                MappedError("voice.error.languageProtocol", VoiceErrorRecovery.None)
            "language_update" ->
                MappedError("voice.error.languageUpdate", VoiceErrorRecovery.Retry, returnToListening = true)
            "rtc", "media" ->
                MappedError("voice.error.rtcDisconnected", VoiceErrorRecovery.WaitRtcReconnect)
            "auth" ->
                MappedError("voice.error.authExpired", VoiceErrorRecovery.Reconnect)
            else ->
                MappedError("voice.error.generic", VoiceErrorRecovery.Retry, returnToListening = true)
        }
}
