/*
 * Unlike leaveCallPageEnd, both steps discard their results, so callers get no failure signal.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

/** 按需结束会话后停止麦克风守护，忽略失败。 */
private suspend fun leaveCallPageQuietly(
    needEnd: Boolean,
    manager: RealtimeVoiceSessionManager,
    ctx: Context
) {
    if (needEnd) {
        // An end failure is swallowed, so stopping the mic guard still runs.
        runCatching { manager.end("call_page_leave") }
    }
    runCatching { ctx.stopMicGuard() }
}
