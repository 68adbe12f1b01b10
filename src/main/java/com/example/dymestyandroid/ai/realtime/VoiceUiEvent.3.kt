package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

/**
 * Sealed, so a when over these events is exhaustive and a new subclass forces every such when to
 * handle it.
 */
sealed class VoiceUiEvent {
    /**
     * responseId has no default, so callers must pass it even when null.
     */
    data class AnswerStarted(
        val responseId: String?,
        val turnId: String? = null,
        val speakerMode: String? = null,
        val utteranceId: String? = null
    ) : VoiceUiEvent()

    data class AnswerFinished(
        val responseId: String?,
        val turnId: String? = null,
        val speakerMode: String? = null,
        val utteranceId: String? = null
    ) : VoiceUiEvent()

    data class ReplyTextDraft(
        val responseId: String,
        val text: String
    ) : VoiceUiEvent()

    data class ReplyTextFinal(
        val responseId: String,
        val text: String
    ) : VoiceUiEvent()

    /**
     * Unlike the draft and final events, fullText may be null.
     */
    data class ReplyTextDone(
        val responseId: String,
        val fullText: String?
    ) : VoiceUiEvent()

    /**
     * Unlike InterruptCandidate and InterruptCancelled, epoch here is required and non-null.
     */
    data class Interrupted(
        val epoch: Int,
        val reason: String? = null,
        val responseId: String? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()
    data class InterruptCandidate(
        val epoch: Int? = null,
        val utteranceId: String? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()
    data class InterruptCancelled(
        val epoch: Int? = null,
        val reason: String? = null,
        val turnId: String? = null,
        val utteranceId: String? = null
    ) : VoiceUiEvent()
    data class LanguageLocked(
        val confirmedLanguage: String?,
        val reason: String? = null
    ) : VoiceUiEvent()
    data class LocalMessages(val messages: List<AIConvMessage>) : VoiceUiEvent()
    data class LocalMicSpeaking(val speaking: Boolean) : VoiceUiEvent()
    data class LocalPhase(val phase: VoiceSessionPhase) : VoiceUiEvent()
    /**
     * Only locationRequestId is required; every other field defaults to null.
     */
    data class LocationRequired(
        val locationRequestId: String,
        val locationContextId: String? = null,
        val permissionPromptText: String? = null,
        val turnId: String? = null,
        val purpose: String? = null,
        val sessionId: String? = null
    ) : VoiceUiEvent()
}
