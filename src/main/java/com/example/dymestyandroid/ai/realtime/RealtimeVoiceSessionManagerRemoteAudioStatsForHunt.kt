/*
 * Relays remote audio stats for hunt to the manager, filtered by session attempt.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.remoteAudioStatsForHuntIfCurrent(
    attempt: Long,
    rxBitrate: Int,
    frozenTotal: Int,
    frozenDelta: Int,
    frozenRate: Int,
    loss: Int,
    jitter: Int,
    netDelay: Int
) {
    // Stats tagged with any other attempt value are discarded rather than forwarded.
    if (attempt != sessionAttempt) return
    onRemoteAudioStatsForHunt(
        rxBitrate,
        frozenTotal,
        frozenDelta,
        frozenRate,
        loss,
        jitter,
        netDelay
    )
}
