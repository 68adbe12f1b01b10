package com.example.dymestyandroid.ai.realtime

/**
 * Sealed: adding a subtype breaks every exhaustive `when` over these events until it is handled.
 */
sealed class VoiceUiEvent {
    /**
     * 客户端动作请求。
     */
    data class ClientAction(
        val action: String,
        val module: String,
        val params: Map<String, Any>,
        val epoch: Int? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()

    /**
     * The nullable ack keeps "not reported" apart from false.
     */
    data class ClientPlaybackReady(
        val epoch: Int? = null,
        val capabilitiesPresent: Boolean = false,
        val capabilitiesPlaybackCompletionAck: Boolean? = null
    ) : VoiceUiEvent()

    /**
     * Only generation and lastEventSeq are required; all other fields default to null or false.
     */
    data class ControlSnapshot(
        val generation: Long,
        val lastEventSeq: Long,
        val state: String? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val userText: String? = null,
        val assistantText: String? = null,
        val audioPolicyVersion: Int? = null,
        val audioPolicyApplied: Boolean? = null,
        val inputClosed: Boolean = false,
        val playbackCompletion: PlaybackCompletionInfo? = null,
        val capabilities: VoiceControlCapabilities? = null
    ) : VoiceUiEvent()

    data class ConversationEnd(
        val reason: String? = null,
        val playbackStatus: String? = null
    ) : VoiceUiEvent()
}
