/*
 * Runs when the call screen's DisposableEffect is disposed. If no regular leave is in progress and
 * the session is not idle, it commits the logical conversation and schedules cleanup. It completes
 * the navigation gate on every dispose.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.assistant.AssistantCallNavigationGate
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

private class CallScreenDisposeEffect(
    private val leavingGuard: AtomicBoolean,
    private val manager: RealtimeVoiceSessionManager,
    private val continueAiChatSessionId: String,
    private val pendingHistorySourceType: String,
    private val pendingChatType: String,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("AssistantCallScreen").d("call screen onDispose leaving=${leavingGuard.get()} state=${manager.state.value}")
        // A set leavingGuard means a regular leave path owns teardown, and IDLE means there is
        // nothing left to end. In either case cleanup is skipped.
        if (!leavingGuard.get() && manager.state.value != AIConvState.IDLE) {
            Timber.tag("AssistantCallScreen").d("call screen abnormal dispose → end then stopMicGuard(page_closed)")
            commitLogicalConversationBeforeEnd(manager, continueAiChatSessionId, pendingHistorySourceType, pendingChatType)
            // dispose cannot suspend, so cleanup runs in a new main-dispatcher coroutine after
            // dispose returns.
            MainScope().launch { assistantCallDisposeCleanup(manager, ctx) }
        }
        AssistantCallNavigationGate.complete()
    }
}
