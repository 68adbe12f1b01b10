/*
 * Defines a closed set of voice UI events as data classes, so they compare by value and a when
 * expression over them can be exhaustive. Every field except AssistantDelta's text defaults to
 * null, so an event can be built from whatever values are available.
 */
package com.example.dymestyandroid.ai.realtime

sealed class VoiceUiEvent {
    /**
     * text has no default here, unlike every other field in the hierarchy.
     */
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
    /**
     * Each timing value stays null unless it is supplied.
     */
    data class LatencyMetrics(
        val turnId: String? = null,
        val stt: Int? = null,
        val ttftText: Int? = null,
        val ttftAudio: Int? = null,
        val ttsFirstAudio: Int? = null,
        val batch: Int? = null
    ) : VoiceUiEvent()
    data class InputSpeechStopped(
        val turnId: String? = null
    ) : VoiceUiEvent()
    /**
     * retryAfterMs is the only Long field.
     */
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
    data class SessionState(
        val state: String? = null,
        val text: String? = null
    ) : VoiceUiEvent()
}
