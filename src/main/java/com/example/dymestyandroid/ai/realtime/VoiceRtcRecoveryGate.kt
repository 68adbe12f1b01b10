package com.example.dymestyandroid.ai.realtime

/**
 * Budget for recovering the RTC media link of a live voice session: once a recovery has run this
 * long without the link coming back, the session is ended as a server end.
 */
internal object VoiceRtcRecoveryGate {
    const val MEDIA_RECOVERY_BUDGET_MS = 15_000L

    /** [startedElapsed] and [nowElapsed] are SystemClock.elapsedRealtime() values; 0 means none. */
    fun isBudgetExhausted(startedElapsed: Long, nowElapsed: Long): Boolean {
        if (startedElapsed <= 0L) return false
        return nowElapsed - startedElapsed >= MEDIA_RECOVERY_BUDGET_MS
    }
}
