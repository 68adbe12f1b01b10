/*
 * Wraps the end call in a timeout and logs only when the timeout expires.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.withTimeoutOrNull

/**
 * 结束会话的服务端调用最多等待 3 秒；超时则保留 pending，供冷启动时处理。
 */
internal suspend fun RealtimeVoiceSessionManager.awaitEndApi(
    sid: String,
    reason: String
) {
    val completed = withTimeoutOrNull(3_000L) { endApiCall(sid, reason) }
    // Null means the timeout hit; a failed call returns false, which is not null, so it is not
    // logged here.
    if (completed == null) {
        VoiceRtcDiag.w(
            "VoiceRtc",
            "end API TIMEOUT 3000ms sessionId=${sid.take(8)}… keep pending for cold-start"
        )
    }
}
