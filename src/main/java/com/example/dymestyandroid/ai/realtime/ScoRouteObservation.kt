/*
 * Reacts to an observed SCO route state for a live voice session. It updates the HFP and
 * glasses-route flags, re-applies the remote agent mute policy, and may then send playback-ready.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot

internal fun RealtimeVoiceSessionManager.observeScoRoute(route: AssistantAudioRouteSnapshot.State) {
    // Route events are ignored while idle or before a session id exists.
    if (_state.value == AIConvState.IDLE || sessionId == null) return
    VoiceRtcDiag.key(
        "VoiceRtc",
        "SCO_OBSERVED state=${route.connection} source=${route.source} raw=${route.scoOn} ageMs=${route.observationAgeMs()}",
    )
    // A lost or unknown route marks HFP unsettled and asks for a glasses route heal before the
    // policy runs.
    if (route.connection == AssistantAudioRouteSnapshot.Connection.DISCONNECTED ||
        route.connection == AssistantAudioRouteSnapshot.Connection.UNKNOWN
    ) {
        hfpRouteSettled = false
        glassesRouteHealNeeded = true
    }
    applyRemoteAgentMutePolicy()
    // On connect, settling starts and the policy runs again so it sees the new state.
    if (route.connection == AssistantAudioRouteSnapshot.Connection.CONNECTED) {
        glassesRouteHealNeeded = false
        logPlaybackReadyTimeline("sco_connected", "source=${route.source}")
        ensureHfpSettle()
        applyRemoteAgentMutePolicy()
    }
    sendPlaybackReadyIfNeeded()
}
