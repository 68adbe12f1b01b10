/*
 * Handles an audio-route snapshot for the current voice session. Stale or idle callbacks are
 * dropped, the remote agent mute policy is applied again, glasses audio is healed when system
 * output truly disconnects, and playback readiness is sent again.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import com.example.dymestyandroid.utils.AppVisibility

internal fun RealtimeVoiceSessionManager.preCreateSessionAudioRouteCheck(
    attempt: Long,
    observingRtc: AgoraRtcEngineFacade?,
    route: AssistantAudioRouteSnapshot.State
) {
    // Callbacks from an earlier attempt or a replaced engine are ignored, so they cannot change
    // the current session.
    if (attempt != sessionAttempt || rtc !== observingRtc) {
        return
    }
    if (_state.value == AIConvState.IDLE) {
        return
    }
    if (sessionId == null) {
        return
    }
    applyRemoteAgentMutePolicy()
    val disconnected =
        route.connection == AssistantAudioRouteSnapshot.Connection.DISCONNECTED
    if (!route.initialSticky &&
        disconnected &&
        observingRtc?.isJoined == true &&
        AppVisibility.isForeground() &&
        glassesAllowPlayback() &&
        !isPlaybackRouteReady()
    ) {
        // 初次 sticky snapshot 不触发；只在路由真正变成断开态时才修复眼镜音频路由。
        healGlassesAudioRouteForActiveSession("system_output_disconnect")
    }
    sendPlaybackReadyIfNeeded()
}
