/*
 * Public suspending entry point that forwards all shared call-page state to leaveCallPage with
 * needEnd = false, so this path does not ask for the session to be ended.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import java.util.concurrent.atomic.AtomicBoolean

suspend fun leaveCallPageFromNavigation(
    leavingGuard: AtomicBoolean,
    manager: RealtimeVoiceSessionManager,
    navController: NavHostController,
    ctx: Context,
    callPageEnteredAtMs: MutableLongState,
    continueAiChatSessionId: String,
    pendingHistorySourceType: String,
    pendingChatType: String
) {
    leaveCallPage(
        leavingGuard,
        manager,
        navController,
        ctx,
        callPageEnteredAtMs,
        continueAiChatSessionId,
        pendingHistorySourceType,
        pendingChatType,
        needEnd = false
    )
}
