/*
 * Waits delayMs, then runs the single-flight token refresh; cancelling during the wait skips it.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.delay

/** 延迟 delayMs 后以单飞方式刷新 token。 */
internal suspend fun RealtimeVoiceSessionManager.scheduleTokenRefresh(delayMs: Long) {
    delay(delayMs)
    refreshTokenSingleFlight()
}
