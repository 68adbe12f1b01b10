/*
 * Decides whether the realtime voice session starts muted on each screen, then pushes that choice,
 * or a forced mute, into the session manager.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

/**
 * 连接实时通话时默认麦克风状态。
 * [Surface.AssistFallback] 使用「默认不静音」。
 */
object AssistantMuteDefaults {

    enum class Surface {
        AssistantPage,
        CallPage,
        AssistFallback,
    }

    /**
     * On the assistant and call pages the mic starts muted only without glasses; for example,
     * glassesConnected false gives true.
     */
    fun defaultMuted(
        surface: Surface,
        glassesConnected: Boolean,
    ): Boolean =
        when (surface) {
            Surface.AssistantPage,
            Surface.CallPage,
            -> !glassesConnected
            Surface.AssistFallback -> false
        }

    fun applyDefault(
        manager: RealtimeVoiceSessionManager,
        surface: Surface,
        glassesConnected: Boolean,
    ) {
        manager.applyUserMuted(defaultMuted(surface, glassesConnected))
    }

    /** 眼镜会话断开时的安全策略：强制静音 */
    fun forceMuteOnGlassesDisconnect(manager: RealtimeVoiceSessionManager) {
        manager.applyUserMuted(true)
    }
}
