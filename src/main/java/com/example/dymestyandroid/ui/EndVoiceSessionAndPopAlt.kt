/*
 * Pops the back stack after shutting down an active voice session: stops playback, waits up to 8
 * seconds for idle, then stops the mic guard.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

private class EndVoiceSessionAndPopAlt(
    private val voiceManager: RealtimeVoiceSessionManager,
    private val navController: NavHostController,
    private val ctx: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        // When already idle, the stop steps are skipped and only the pop happens.
        if (voiceManager.state.value == AIConvState.IDLE) {
            navController.popBackStack()
            return
        }
        voiceManager.stopPlaying()
        voiceManager.endAndAwaitIdle(timeoutMs = 8_000)
        // runCatching keeps an exception here from stopping navigation back.
        runCatching { ctx.stopMicGuard() }
        navController.popBackStack()
    }
}
