package com.example.dymestyandroid.ai.realtime

/**
 * Sealed, so a `when` over VoiceUiEvent used as an expression must cover every subclass or add an
 * else branch; a new subclass breaks such code until it is handled. Data classes compare by field,
 * so two events with identical fields are equal.
 */
sealed class VoiceUiEvent {
    /**
     * Only text and final have no default. Every other field falls back to null or false, so an
     * omitted value cannot be told apart from an explicit null.
     */
    data class Transcript(
        val text: String,
        val final: Boolean,
        val language: String? = null,
        val source: String? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val utteranceId: String? = null,
        val appendMode: Boolean = false
    ) : VoiceUiEvent()

    data class AssistantDelta(
        val text: String,
        val turnId: String? = null
    ) : VoiceUiEvent()

    data class AssistantFinal(
        val text: String? = null,
        val turnId: String? = null,
        val reason: String? = null,
        val status: String? = null,
        val error: String? = null
    ) : VoiceUiEvent()

    data class LatencyStart(
        val turnId: String? = null
    ) : VoiceUiEvent()

    data class LatencyMetrics(
        val turnId: String? = null,
        val stt: Int? = null,
        val ttftText: Int? = null,
        val ttftAudio: Int? = null,
        val ttsFirstAudio: Int? = null,
        val batch: Int? = null
    ) : VoiceUiEvent()

    /**
     * toolName and status have no default, so every construction must pass them, even as null.
     */
    data class ToolResult(
        val toolName: String?,
        val status: String?,
        val summary: String? = null,
        val parameters: Map<String, Any>? = null
    ) : VoiceUiEvent()

    data class InputSpeechStopped(
        val turnId: String? = null
    ) : VoiceUiEvent()

    data class TranscriptHeld(
        val utteranceId: String? = null,
        val reason: String? = null,
        val text: String? = null
    ) : VoiceUiEvent()

    data class Error(
        val status: String? = null,
        val code: String? = null,
        val message: String? = null,
        val userMessage: String? = null,
        val debugCode: String? = null,
        val reason: String? = null,
        val retryAfterMs: Long? = null
    ) : VoiceUiEvent()

    data class Interrupted(
        val turnId: String? = null
    ) : VoiceUiEvent()

    data class TurnCancelled(
        val turnId: String? = null,
        val message: String? = null
    ) : VoiceUiEvent()

    data class UserWaiting(
        val reason: String? = null,
        val text: String? = null,
        val pendingText: String? = null
    ) : VoiceUiEvent()

    data class SessionState(
        val state: String? = null,
        val text: String? = null
    ) : VoiceUiEvent()

    // Plain data holder; not itself an event.
    data class VoiceControlCapabilities(
        val playbackCompletionAck: Boolean? = null
    )

    data class VoiceSessionReady(
        val audioPolicyVersion: Int? = null,
        val audioPolicyApplied: Boolean? = null
    ) : VoiceUiEvent()

    /**
     * Keeps only the type string; no other field of the event is carried.
     */
    data class Unknown(val type: String) : VoiceUiEvent()
}
