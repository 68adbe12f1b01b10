/*
 * Passes the connection state and reason to onConnectionStateChanged, but drops callbacks from an
 * earlier session attempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.rtcConnectionStateChanged(attempt: Long, state: Int, reason: Int) {
    if (attempt != sessionAttempt) {
        return
    }
    onConnectionStateChanged(state, reason)
}
