package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.assistant.location.AssistantLocationPermission

import kotlinx.coroutines.delay

import timber.log.Timber

/** 息屏/不可交互：5s 宽限；中途可变前台则补弹授权，超时则合成「被拒」不弹窗。 */
internal suspend fun AssistantChatViewModel.scheduleScreenOffLocationDecline(
    flowGen: Long,
    requestId: String,
    assistantKey: String,
) {
    // Polls every 250 ms for up to 5 s, about 20 checks. Each pass stops if a newer flow started
    // or the pending request changed.
    val deadline = System.currentTimeMillis() + 5_000L
    while (System.currentTimeMillis() < deadline) {
        if (flowGen != locationFlowGeneration) return
        if (pendingLocationRequestId != requestId) return
        if (AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx)) {
            Timber.tag("AssistantChatVM").i("location auto-flow screen_off → authorized mid-wait")
            continueAutoLocationFlow(permissionJustResolved = true)
            return
        }
        if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
            Timber.tag("AssistantChatVM").i("location auto-flow screen_off → interactive mid-wait, prompt")
            _effects.emit(AssistantChatEffect.RequestLocationPermission)
            return
        }
        delay(250L)
    }
    // Re-checked after the deadline because state may have changed during the last sleep.
    if (flowGen != locationFlowGeneration) return
    if (pendingLocationRequestId != requestId) return
    if (AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx)) {
        Timber.tag("AssistantChatVM").i("location auto-flow screen_off_timeout skipped (now authorized)")
        continueAutoLocationFlow(permissionJustResolved = true)
        return
    }
    if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
        Timber.tag("AssistantChatVM").i("location auto-flow screen_off_timeout → prompt (now interactive)")
        _effects.emit(AssistantChatEffect.RequestLocationPermission)
        return
    }
    // Only when still unauthorized and non-interactive is a declined snapshot posted, with no
    // permission dialog.
    Timber.tag("AssistantChatVM").i("location auto-flow screen_off_timeout → DECLINED")
    val snapshot = AssistantLocationPermission.makeScreenOffDeclinedSnapshot(appCtx)
    postLocationUpdateAndMaybeResume(snapshot, requestId, assistantKey, flowGen, forceDecline = true)
}
