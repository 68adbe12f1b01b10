/*
 * Lists six named recovery options as a plain enum with no behavior.
 */
package com.example.dymestyandroid.ai.realtime

enum class VoiceErrorRecovery {
    None,
    Reconnect,
    Retry,
    TextFallback,
    OpenSettings,
    WaitRtcReconnect
}
