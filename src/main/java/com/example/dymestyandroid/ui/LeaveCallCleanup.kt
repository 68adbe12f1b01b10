package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

// Ends the realtime session if needed, then stops the mic guard; failures in either step are ignored.
suspend fun leaveCallCleanup(manager: RealtimeVoiceSessionManager, ctx: Context) {
    try {
        if (manager.needsSessionCleanup()) {
            manager.end("call_page_leave")
        }
    } catch (e: Throwable) {
    }
    // Kept in its own try so the mic guard still stops when ending the session throws.
    try {
        ctx.stopMicGuard()
    } catch (e: Throwable) {
    }
}
