package com.example.dymestyandroid.ai.realtime

/**
 * Reordering constants changes ordinal values and compareTo results.
 */
internal enum class VoiceErrorRecovery {
    None,
    Reconnect,
    Retry,
    TextFallback,
    OpenSettings,
    WaitRtcReconnect
}
