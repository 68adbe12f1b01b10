/*
 * Polls every 250 ms for up to 5 s while a voice location request waits. The loop stops silently
 * once the flow generation or the pending request id no longer matches the values passed in. If
 * permission is granted, the flow resumes; if the device becomes interactive, a permission prompt
 * is requested. Only when neither happens before the deadline is a screen-off declined snapshot
 * posted.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import kotlinx.coroutines.delay

/**
 * Waits up to 5 s for location authorization or an interactive screen while the same
 * location request is still pending. On timeout it posts a screen-off declined snapshot.
 */
internal suspend fun RealtimeVoiceSessionManager.scheduleVoiceLocationScreenOffDecline(
    flowGen: Long,
    expectedRequestId: String?,
) {
    // The deadline uses wall-clock time, and about twenty 250 ms polls fit before it passes.
    val deadline = System.currentTimeMillis() + 5000L
    while (System.currentTimeMillis() < deadline) {
        // Both staleness checks repeat on every pass because, while delay suspends, other code can
        // change the generation or the pending id.
        if (flowGen != voiceLocationFlowGeneration) return
        if (pendingVoiceLocationRequestId != expectedRequestId) return
        // Authorization is checked before interactivity, so a granted permission resumes the flow
        // even when the screen is on.
        if (AssistantLocationPermission.isAuthorizedForWhenInUse(context)) {
            continueVoiceLocationFlow(true)
            return
        }
        if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(context)) {
            _locationPermissionRequests.emit(Unit)
            return
        }
        delay(250L)
    }
    // One last round of the same checks runs after the deadline, so a change during the final
    // delay is not overridden by the decline.
    if (flowGen != voiceLocationFlowGeneration) return
    if (pendingVoiceLocationRequestId != expectedRequestId) return
    if (AssistantLocationPermission.isAuthorizedForWhenInUse(context)) {
        continueVoiceLocationFlow(true)
        return
    }
    if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(context)) {
        _locationPermissionRequests.emit(Unit)
        return
    }
    VoiceRtcDiag.i("VoiceRtc", "location auto-flow screen_off_timeout → DECLINED")
    // Passing the captured request id and generation ties the post to this same request.
    postVoiceLocationUpdate(
        snapshot = AssistantLocationPermission.makeScreenOffDeclinedSnapshot(context),
        expectedRequestId = expectedRequestId,
        flowGeneration = flowGen,
        eagerRefreshAttempted = true,
    )
}
