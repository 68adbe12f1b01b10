/*
 * Passes an RTC audio route change on only while attempt still matches sessionAttempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.rtcAudioRouteChanged(attempt: Long, routing: Int) {
    if (attempt != sessionAttempt) {
        return
    }
    onAudioRouteChanged(routing)
}
