/*
 * Lets coroutine callers leave the call page through leaveCallPage, forwarding each argument
 * unchanged.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import java.util.concurrent.atomic.AtomicBoolean

/** Leaves the call page via [leaveCallPage]. */
internal suspend fun leaveCallPageInScope(
    leavingGuard: AtomicBoolean,
    manager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    context: Context,
    callPageEnteredAtMs: MutableLongState,
    continueAiChatSessionId: String,
    pendingHistorySourceType: String,
    pendingChatType: String,
) {
    // closeDockedOverlayOnGlasses is the only argument set here rather than forwarded, and it is
    // always false, so callers of this wrapper cannot choose that option.
    leaveCallPage(
        leavingGuard = leavingGuard,
        manager = manager,
        navController = navController,
        context = context,
        callPageEnteredAtMs = callPageEnteredAtMs,
        continueAiChatSessionId = continueAiChatSessionId,
        pendingHistorySourceType = pendingHistorySourceType,
        pendingChatType = pendingChatType,
        closeDockedOverlayOnGlasses = false,
    )
}
