/*
 * Holds session token data, including RTC and VAD details, an expiry value and audio policy, all
 * nullable.
 */
package com.example.dymestyandroid.api

data class RealtimeVoiceSessionTokenResp(
    val sessionId: String? = null,
    val rtc: RealtimeVoiceRtcInfo? = null,
    val vad: RealtimeVoiceVadInfo? = null,
    val expireAt: Long? = null,
    val audioPolicyVersion: Int? = null,
    val audioPolicy: RealtimeVoiceAudioPolicy? = null
)
