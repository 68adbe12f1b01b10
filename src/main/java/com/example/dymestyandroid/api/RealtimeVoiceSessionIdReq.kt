package com.example.dymestyandroid.api

/**
 * 仅携带实时语音会话 id 的请求体（如刷新 RTC token）。
 */
data class RealtimeVoiceSessionIdReq(
    val sessionId: String
)
