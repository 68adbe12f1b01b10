/*
 * Follows the same exit flow as endAssistantSessionAndExit: an idle manager pops immediately,
 * while an active session is stopped and awaited before the pop.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

/** Ends the voice session, stops the mic guard and pops the assistant entry. */
internal suspend fun endAssistantSessionAndExitFromSheet(
    voiceManager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    ctx: Context,
) {
    if (voiceManager.state.value == AIConvState.IDLE) {
        navController.popBackStack()
        return
    }
    voiceManager.stopPlaying()
    // Suspends the caller while the manager winds down, with an 8,000 ms limit on the wait for the
    // idle state.
    voiceManager.endAndAwaitIdle(
        timeoutMs = 8_000L,
    )
    runCatching { ctx.stopMicGuard() }
    navController.popBackStack()
}
