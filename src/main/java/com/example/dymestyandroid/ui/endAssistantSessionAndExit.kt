/*
 * Pops the assistant screen, first ending any live voice session: playback stops, the call waits
 * for idle with an 8 second limit, and then the mic guard stops.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard

internal suspend fun endAssistantSessionAndExit(
    voiceManager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    ctx: Context,
) {
    if (voiceManager.state.value == AIConvState.IDLE) {
        navController.popBackStack()
        return
    }
    voiceManager.stopPlaying()
    voiceManager.endAndAwaitIdle(
        timeoutMs = 8_000L,
    )
    // Any exception from stopping the mic guard is discarded so the pop below still runs.
    runCatching { ctx.stopMicGuard() }
    navController.popBackStack()
}
