/*
 * Drops remote audio state changes tagged with a stale attempt, and passes current ones to
 * onRemoteAudioStateChanged.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.remoteAudioStateChangedIfCurrent(
    attempt: Long,
    uid: Int,
    state: Int,
    reason: Int
) {
    if (attempt != sessionAttempt) return
    onRemoteAudioStateChanged(uid, state, reason)
}
