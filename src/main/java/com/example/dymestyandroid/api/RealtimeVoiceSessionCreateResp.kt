/*
 * Carries the data for a newly created realtime voice session: ids, provider, modes, greeting,
 * status and nested RTC, VAD, control and audio policy details.
 */
package com.example.dymestyandroid.api

/**
 * Every property defaults to null, so any absent field simply stays null.
 */
data class RealtimeVoiceSessionCreateResp(
    val sessionId: String? = null,
    val provider: String? = null,
    val outputMode: String? = null,
    val capabilityTier: String? = null,
    val aiChatSessionId: String? = null,
    val conversationMode: String? = null,
    val historySourceType: String? = null,
    val greetingMode: String? = null,
    val greetingText: String? = null,
    val status: String? = null,
    val sttProvider: String? = null,
    val rtc: RealtimeVoiceRtcInfo? = null,
    val vad: RealtimeVoiceVadInfo? = null,
    val control: RealtimeVoiceControlInfo? = null,
    val audioPolicyVersion: Int? = null,
    val audioPolicy: RealtimeVoiceAudioPolicy? = null
)
