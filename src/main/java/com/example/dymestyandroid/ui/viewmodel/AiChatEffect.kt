package com.example.dymestyandroid.ui.viewmodel

/**
 * One-shot effects that AiChatViewModel emits for the AI chat screen to carry out.
 */
sealed interface AiChatEffect {
    /** Open another chat session in place of the current screen. */
    data class NavigateToSession(
        val sessionId: String,
        val businessId: Long,
        val chatType: String,
    ) : AiChatEffect

    /** Return to the home screen on its recording tab. */
    data object OpenRecordingDetail : AiChatEffect

    /** Ask the user for the runtime location permissions. */
    data object RequestLocationPermission : AiChatEffect
}
