/*
 * Optionally ends the session, then stops the mic guard, and returns only the mic-guard outcome as
 * a Result.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard
import timber.log.Timber

private suspend fun leaveCallPageEnd(
    needEnd: Boolean,
    manager: RealtimeVoiceSessionManager,
    ctx: Context
): Result<Unit> {
    if (needEnd) {
        Timber.tag("AssistantCallScreen").d("leaveCallPage → end(call_page_leave) 于 BLE 结束反馈请求之后")
        // A failure from end is discarded, so the mic guard is still stopped.
        runCatching { manager.end("call_page_leave") }
    }
    return runCatching { ctx.stopMicGuard() }
}
