/*
 * Passes an RTC error code to onError only for the current session attempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.rtcError(attempt: Long, err: Int) {
    if (attempt != sessionAttempt) {
        return
    }
    onError(err)
}
