/*
 * Handles a mic tap by flipping the manager's current mute state, applying it, and reporting the
 * new value. When glasses are required but not connected, it calls onNeedConnectedDevice and
 * changes nothing.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

import kotlinx.coroutines.CoroutineScope

/**
 * 麦克风图标交互：切换 mute 并通知上层。
 */
object AssistantMuteInteraction {

    fun onClick(
        @Suppress("UNUSED_PARAMETER") context: Context,
        manager: RealtimeVoiceSessionManager,
        @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
        glassesConnected: Boolean,
        onNeedConnectedDevice: () -> Unit,
        onToggled: ((Boolean) -> Unit)? = null,
        /** false：未连接眼镜时也可切换 mute，不调用 onNeedConnectedDevice */
        requireGlasses: Boolean = true,
    ) {
        if (requireGlasses && !glassesConnected) {
            onNeedConnectedDevice()
            return
        }
        // The new state is read from isMuted at tap time, so a muted session (true) becomes
        // unmuted (false).
        val next = !manager.isMuted.value
        manager.applyUserMuted(next)
        onToggled?.invoke(next)
    }
}
