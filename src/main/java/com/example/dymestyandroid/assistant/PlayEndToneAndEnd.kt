/*
 * Requests the end-call feedback first and only then ends the session and stops the mic guard.
 * Because that teardown sits in finally, it runs even when play throws; any exception from play
 * still propagates after teardown.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.audio.AssistantEndCallSound
import timber.log.Timber

suspend fun playEndToneAndEnd(
    needEnd: Boolean,
    manager: RealtimeVoiceSessionManager,
    appCtx: Context,
    ctx: Context
) {
    try {
        Timber.tag("RennorioVoice").d("%s", "🟣 发送 BLE 0x09，再 end needEnd=$needEnd state=${manager.state.value} needsCleanup=${manager.needsSessionCleanup()}")
        // The returned flag only reports whether the feedback relay was requested. It is logged,
        // and the teardown below does not depend on it.
        val feedbackRelayRequested = AssistantEndCallSound.play(appCtx, true)
        Timber.tag("RennorioVoice").d("ASSIST_BLE_FEEDBACK end relay_requested=$feedbackRelayRequested")
    } finally {
        // The session is ended even when the end tone fails
        if (needEnd) {
            Timber.tag("RennorioVoice").d("🟣 → end(user_hangup) 于 BLE 结束反馈请求之后")
            try {
                manager.end("user_hangup")
            } catch (_: Throwable) {
            }
        }
        stopMicGuardUnlessTranslationHandoff(ctx, "dismiss_playEndTone")
    }
}
