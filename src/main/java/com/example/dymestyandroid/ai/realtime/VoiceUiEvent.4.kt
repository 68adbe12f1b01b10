package com.example.dymestyandroid.ai.realtime

sealed class VoiceUiEvent {

    data class OpenTextAppendWindow(
        val turnId: String,
        val content: String,
    ) : VoiceUiEvent()

    /**
     * playbackToken is the only required field; every other identifier defaults to null.
     */
    data class PlaybackCompletionRequired(
        val generation: Long? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val playbackToken: String,
        val audioDurationMs: Int? = null,
        val firstSequence: Int? = null,
        val lastSequence: Int? = null,
    ) : VoiceUiEvent()

    /**
     * Not a VoiceUiEvent subtype, so it can't be emitted as an event, and exhaustive `when` over
     * VoiceUiEvent never needs a branch for it.
     */
    data class PlaybackCompletionInfo(
        val generation: Long? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val playbackToken: String,
        val audioDurationMs: Int? = null,
        val firstSequence: Int? = null,
        val lastSequence: Int? = null,
    )

    data object MicrophonePermissionDenied : VoiceUiEvent()

    /**
     * found defaults to true unless explicitly set false.
     */
    data class LocationSnapshot(
        val turnStatus: String,
        val turnId: String? = null,
        val snapshotVersion: Long? = null,
        val found: Boolean = true,
        val answerContent: String? = null,
        val errorMessage: String? = null,
        val locationRequestId: String? = null,
        val reason: String? = null,
    ) : VoiceUiEvent()

}
