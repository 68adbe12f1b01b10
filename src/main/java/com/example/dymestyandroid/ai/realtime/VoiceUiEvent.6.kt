package com.example.dymestyandroid.ai.realtime

/**
 * Sealed, so an exhaustive `when` over these events must list every subtype, and adding one forces
 * every such `when` to handle it.
 */
sealed class VoiceUiEvent {

    data class SessionResumed(
        val generation: Long,
        val epoch: Int? = null,
        val recoveryPoint: String? = null,
    ) : VoiceUiEvent()

    data class SpeechStart(
        val utteranceId: String? = null,
        val turnId: String? = null,
        val interrupted: Boolean = false,
        val pendingBargeIn: Boolean = false,
    ) : VoiceUiEvent()
    data class SpeechEnd(
        val utteranceId: String? = null,
    ) : VoiceUiEvent()

    /**
     * Carries no data, so one shared instance serves every emission.
     */
    data object TokenWillExpire : VoiceUiEvent()
    data class TokenRefreshFailed(
        val requestId: String? = null,
    ) : VoiceUiEvent()
    data class SessionServerError(
        val httpCode: Int,
        val requestId: String? = null,
    ) : VoiceUiEvent()

    data class SetMuted(val muted: Boolean) : VoiceUiEvent()

    data class ToolProgress(
        val stage: String? = null,
        val message: String? = null,
        val messageKey: String? = null,
        val tools: List<String> = emptyList(),
    ) : VoiceUiEvent()
    /**
     * toolName is nullable but has no default, so callers must pass it explicitly, even when null.
     */
    data class ToolCall(
        val toolName: String?,
        val callId: String? = null,
        val arguments: String? = null,
    ) : VoiceUiEvent()
    data class ThinkingAppend(
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val text: String? = null,
        val utteranceId: String? = null,
    ) : VoiceUiEvent()

}
