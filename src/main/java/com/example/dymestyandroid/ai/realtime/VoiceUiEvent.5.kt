package com.example.dymestyandroid.ai.realtime

/**
 * Being sealed, all subtypes live in this file, so an exhaustive when over VoiceUiEvent must be
 * updated whenever one is added.
 */
sealed class VoiceUiEvent {

    data class SessionNotFound(
        val requestId: String? = null,
    ) : VoiceUiEvent()

    data class SessionRequestRejected(
        val httpCode: Int,
        val requestId: String? = null,
    ) : VoiceUiEvent()

    data class PrefillGreeting(
        val text: String,
    ) : VoiceUiEvent()

    /**
     * Remote audio decoding state.
     */
    data class RemoteAudioState(
        val decoding: Boolean,
    ) : VoiceUiEvent()

    data class RtcDisconnected(
        val reason: Int? = null,
    ) : VoiceUiEvent()

    /**
     * Only state is required; omitted flags default to false and other fields to null.
     */
    data class ServerState(
        val state: String,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val reason: String? = null,
        val appendMode: Boolean = false,
        val userText: String? = null,
        val userTextMode: String? = null,
        val inputClosed: Boolean = false,
    ) : VoiceUiEvent()

    /**
     * stage has no default, so callers must pass it explicitly, even as null.
     */
    data class ServerError(
        val stage: String?,
        val message: String? = null,
        val epoch: Int? = null,
        val code: String? = null,
        val provider: String? = null,
        val requestId: String? = null,
    ) : VoiceUiEvent()

    data class ResponseCancelled(
        val responseId: String? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val committedText: String? = null,
        val reason: String? = null,
    ) : VoiceUiEvent()

}
