/*
 * Passes a token expiry warning, and any token the callback supplied, onward when current.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.tokenPrivilegeWillExpireIfCurrent(
    attempt: Long,
    tokenFromRtc: String?
) {
    if (attempt != sessionAttempt) return
    onTokenPrivilegeWillExpire(tokenFromRtc)
}
