package com.example.dymestyandroid.ai.realtime

/**
 * Sealed, so a `when` over these events can be exhaustive, and adding a subclass makes every such
 * `when` handle it. Error is a plain class, unlike the rest, so two Errors with identical fields
 * never compare equal. Most ids and the epoch default to null, so consumers must cope with them
 * being absent.
 */
sealed class VoiceUiEvent {
    /** Backend announced an error (quota, rate limit, auth, etc.). */
    class Error(
        val code: String?,
        val message: String?,
        val details: String? = null,
        val pending: Boolean = false,
    ) : VoiceUiEvent()

    /** Assistant streaming text chunk. */
    data class AssistantDelta(val epoch: Int, val text: String, val turnId: String? = null) : VoiceUiEvent()

    /** Assistant finished speaking (final transcript). */
    data class AssistantEnd(val epoch: Int, val text: String, val turnId: String? = null) : VoiceUiEvent()

    /** Assistant voice started. */
    data class AssistantStart(
        val epoch: Int? = null,
        val sampleRate: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
    ) : VoiceUiEvent()

    /** Assistant voice audio ended. */
    data class AssistantAudioEnd(
        val epoch: Int? = null,
        val drained: Boolean = false,
        val fullyPlayed: Boolean = false,
        val audioDurationMs: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
    ) : VoiceUiEvent()

    /** Clears the current session. */
    data object ClearSession : VoiceUiEvent()

    /** Assistant audio playback failed. */
    data object AudioOutputFailed : VoiceUiEvent()

    /** Backend requested to end the agent session. */
    data class AgentSessionEnd(
        val reason: String? = null,
        val detail: String? = null,
        val pending: Boolean = false,
        val inputClosed: Boolean = false,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
    ) : VoiceUiEvent()

    /** Auth token expired. */
    data class AuthExpired(val requestId: String? = null) : VoiceUiEvent()

}
