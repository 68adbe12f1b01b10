/*
 * Represents voice-session events as subclasses of one sealed class, so a `when` over them can be
 * exhaustive. Answer start and finish events carry optional ids, while the three reply-text events
 * always require a response id.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

sealed class VoiceUiEvent {
    /** Backend announced an error (quota, rate limit, auth, etc.). */
    class Error(
        val code: String?,
        val message: String?,
        val details: String? = null,
        val pending: Boolean = false,
    ) : VoiceUiEvent()
    /**
     * Only responseId must be passed, though it may be null; the other ids default to null.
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
     * Unlike the draft and final events, fullText is nullable, so consumers must handle a missing
     * text.
     */
    data class ReplyTextDone(
        val responseId: String,
        val fullText: String?
    ) : VoiceUiEvent()
}
