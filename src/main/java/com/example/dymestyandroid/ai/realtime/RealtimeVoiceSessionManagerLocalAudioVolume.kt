/*
 * Relays local volume and vad readings only while their attempt equals sessionAttempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.localAudioVolumeIfCurrent(
    attempt: Long,
    volume: Int,
    vad: Int
) {
    if (attempt != sessionAttempt) return
    onLocalAudioVolume(volume, vad)
}
