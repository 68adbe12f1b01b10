/*
 * Relays the first remote audio frame from uid, with its elapsed value, and ignores events from
 * earlier attempts.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.rtcFirstRemoteAudioFrame(attempt: Long, uid: Int, elapsed: Int) {
    if (attempt != sessionAttempt) {
        return
    }
    onFirstRemoteAudioFrame(uid, elapsed)
}
