/*
 * Reports whether the realtime voice session is busy by reading the session manager's current
 * state once.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import timber.log.Timber

object AppAudioCoordinator {
    fun isRealtimeSessionActive(context: Context): Boolean {
        val manager = RealtimeVoiceSessionManager.getInstance(context.applicationContext)
        val state = manager.state.value
        // CONNECTING counts as active too, so a session that is still being set up also reports
        // true.
        val isActive = state == AIConvState.ACTIVE ||
            state == AIConvState.CONNECTING
        Timber.tag("AppAudioCoordinator").i("isRealtimeSessionActive=%s state=%s", isActive, state)
        return isActive
    }
}
