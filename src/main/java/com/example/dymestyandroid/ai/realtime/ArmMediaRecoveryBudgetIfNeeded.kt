/*
 * Waits a fixed 15 seconds, then ends the session as a server end if that same media recovery is
 * still running and over budget.
 */
package com.example.dymestyandroid.ai.realtime

import android.os.SystemClock

import com.example.dymestyandroid.analytics.AssistantAnalytics

import kotlinx.coroutines.delay

internal suspend fun RealtimeVoiceSessionManager.armMediaRecoveryBudgetIfNeeded(
    attempt: Long,
    started: Long,
) {
    // Give media recovery a fixed budget before ending the session.
    delay(15000L)
    // Each check drops the timeout if a new attempt started, the user ended the session, or a
    // newer recovery replaced the one begun at started.
    if (attempt != sessionAttempt) return
    if (userInitiatedEnd) return
    if (rtcRecoveryStartedElapsed != started) return
    if (!VoiceRtcRecoveryGate.isBudgetExhausted(started, SystemClock.elapsedRealtime())) return
    VoiceRtcDiag.w(
        "VoiceRtc",
        "media recovery budget exhausted 15000ms attempt=$attempt → finishDueToServerEnd",
    )
    AssistantAnalytics.logStatusError(context, "media_recovery_timeout", sessionDurationMs())
    // A failed finish is only logged, so the delayed coroutine never throws.
    runCatching { finishDueToServerEnd("media_recovery_timeout") }
        .onFailure { VoiceRtcDiag.e("VoiceRtc", "media recovery timeout end failed: ${it.message}", it) }
}
