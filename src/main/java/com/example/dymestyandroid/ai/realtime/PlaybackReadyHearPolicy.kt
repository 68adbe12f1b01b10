/*
 * Pure boolean gates that decide whether playback_ready may be sent and whether agent audio should
 * be heard. Only glasses sessions depend on SCO and HFP route state.
 */
package com.example.dymestyandroid.ai.realtime

/**
 * playback_ready 与 hear 判定。
 */
object PlaybackReadyHearPolicy {

    fun canSendPlaybackReady(
        agentPlayable: Boolean,
        textOnly: Boolean,
        glassesSession: Boolean,
        scoConnected: Boolean,
    ): Boolean {
        if (textOnly) return false
        if (!agentPlayable) return false
        // 非眼镜会话不受 SCO 门控
        return !glassesSession || scoConnected
    }

    fun routeReady(
        glassesSession: Boolean,
        bluetoothReady: Boolean,
        glassesHfpRouteOk: Boolean,
        scoOn: Boolean,
        hfpSettled: Boolean = true,
    ): Boolean {
        if (!glassesSession) return true
        // bluetoothReady, scoOn and hfpSettled must all be true before glassesHfpRouteOk is
        // consulted. For example, if scoOn is false, the result is false whatever the route flag
        // says.
        if (bluetoothReady && scoOn && hfpSettled) return glassesHfpRouteOk
        return false
    }

    fun shouldHear(
        textOnly: Boolean,
        mutedByUser: Boolean,
        interruptMute: Boolean,
        sfxBlocking: Boolean,
        ignoreSfx: Boolean,
        ignoreUserMute: Boolean,
        routeReady: Boolean,
    ): Boolean {
        if (textOnly) return false
        // The ignore flags let a caller bypass the user mute and sfx blocking, but interruptMute
        // cannot be bypassed.
        if (!ignoreUserMute && mutedByUser) return false
        if (interruptMute) return false
        if (!ignoreSfx && sfxBlocking) return false
        return routeReady
    }
}
