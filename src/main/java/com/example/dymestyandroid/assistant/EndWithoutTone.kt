/*
 * Ends the session without a tone when needEnd is set, swallowing end failures. It then requests
 * the mic guard stop on every call, unlike endAndReleaseMic.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import timber.log.Timber

suspend fun endWithoutTone(needEnd: Boolean, ctx: Context, manager: RealtimeVoiceSessionManager) {
    if (needEnd) {
        Timber.tag("RennorioVoice").d("🟣 → end(user_hangup) playEndTone=false")
        try {
            manager.end("user_hangup")
        } catch (_: Throwable) {
        }
    }
    stopMicGuardUnlessTranslationHandoff(ctx, "dismiss_noEndTone")
}
