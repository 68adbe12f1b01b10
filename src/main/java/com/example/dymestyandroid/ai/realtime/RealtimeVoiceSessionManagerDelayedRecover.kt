/*
 * Waits delayMs, then runs recoverAfterRtcLinkRestored with the given tag and attempt.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.delay

internal suspend fun RealtimeVoiceSessionManager.delayedRecoverAfterRtcLinkRestored(
    delayMs: Long,
    recoverMethodTag: String,
    attempt: Long
) {
    // A zero or negative delay recovers immediately.
    if (delayMs > 0) delay(delayMs)
    recoverAfterRtcLinkRestored(recoverMethodTag, attempt)
}
