/*
 * Reports a joined remote user only if attempt is current.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.userJoinedIfCurrent(
    attempt: Long,
    remoteUid: Int
) {
    if (attempt != sessionAttempt) return
    onUserJoined(remoteUid)
}
