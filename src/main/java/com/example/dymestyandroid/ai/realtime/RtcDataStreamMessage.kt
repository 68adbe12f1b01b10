/*
 * Delivers a data stream payload from uid unless it belongs to an earlier session attempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.rtcDataStreamMessage(attempt: Long, uid: Int, payload: ByteArray) {
    if (attempt != sessionAttempt) {
        return
    }
    onDataStreamMessage(uid, payload)
}
