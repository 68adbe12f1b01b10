/*
 * Leaves the screen by popping the back stack, first ending any realtime voice session that is
 * still running and waiting up to 8 seconds for it to become idle.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

private class EndVoiceSessionAndPop(
    private val voiceManager: RealtimeVoiceSessionManager,
    private val navController: NavHostController,
    private val ctx: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        // An idle session has nothing to stop, so the screen is popped at once.
        if (voiceManager.state.value == AIConvState.IDLE) {
            navController.popBackStack()
            return
        }
        voiceManager.stopPlaying()
        voiceManager.endAndAwaitIdle(timeoutMs = 8_000)
        // A failure to stop the mic guard is swallowed so the pop below still runs.
        runCatching { ctx.stopMicGuard() }
        navController.popBackStack()
    }
}
