/*
 * Settles a location request made while the screen was off, polling every 250 ms within a 5-second
 * window. Each pass first checks that the flow generation and pending request id still match, so a
 * newer or cleared request silently ends the wait. Granted permission resumes the auto location
 * flow, and an interactive device emits a permission-prompt effect. If neither happens before the
 * deadline, the same checks run once more before a declined snapshot is posted.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.assistant.location.AssistantLocationPermission

import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun AiChatViewModel.scheduleAiChatScreenOffLocationDecline(flowGen: Long, requestId: String, assistantKey: String) {
    // With 250 ms sleeps, the loop makes roughly 20 passes before this wall-clock deadline.
    val deadline = System.currentTimeMillis() + 5000L
    // Poll until the deadline in case the user grants permission or wakes the device meanwhile.
    while (System.currentTimeMillis() < deadline) {
        if (flowGen != locationFlowGeneration || pendingLocationRequestId != requestId) return
        if (AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx)) {
            Timber.tag("AiChatLocation").i("location auto-flow screen_off \u2192 authorized mid-wait")
            continueAiChatAutoLocationFlow(true)
            return
        }
        if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
            Timber.tag("AiChatLocation").i("location auto-flow screen_off \u2192 interactive mid-wait, prompt")
            _effects.emit(AiChatEffect.RequestLocationPermission)
            return
        }
        delay(250L)
    }
    // These checks are repeated because state may change during the final delay.
    if (flowGen != locationFlowGeneration || pendingLocationRequestId != requestId) return
    if (AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx)) {
        Timber.tag("AiChatLocation").i("location auto-flow screen_off_timeout skipped (now authorized)")
        continueAiChatAutoLocationFlow(true)
        return
    }
    if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
        Timber.tag("AiChatLocation").i("location auto-flow screen_off_timeout \u2192 prompt (now interactive)")
        _effects.emit(AiChatEffect.RequestLocationPermission)
        return
    }
    Timber.tag("AiChatLocation").i("location auto-flow screen_off_timeout \u2192 DECLINED")
    val snapshot = AssistantLocationPermission.makeScreenOffDeclinedSnapshot(appCtx)
    // The screen-off flag here makes the post skip the nearby-search prompt.
    postAiChatLocationUpdateAndMaybeResume(
        snapshot = snapshot,
        requestId = requestId,
        assistantKey = assistantKey,
        flowGen = flowGen,
        skipNearbySearchPromptForScreenOff = true,
    )
}
