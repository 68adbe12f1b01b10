/*
 * Forwards per-user remote volume sums only for the current session attempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.remoteAudioVolumeIfCurrent(
    attempt: Long,
    uid: Int,
    volumeSum: Int
) {
    if (attempt != sessionAttempt) return
    onRemoteAudioVolume(uid, volumeSum)
}
