/*
 * Cleans up when the assistant screen's effect ends. It unregisters the handoff broadcast receiver
 * and logs a leave_page event. Then, unless a handoff or call-navigation gate says teardown is
 * suppressed, it clears the selected realtime voice resources and aborts the chat stream.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.assistant.AssistantCallNavigationGate
import com.example.dymestyandroid.assistant.IntelligentAssistantHandoffGate
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import timber.log.Timber

internal class HandoffReceiverDisposable(
    private val ctx: Context,
    private val handoffReceiver: BroadcastReceiver,
    private val chatVm: AssistantChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // An unregister failure, such as a receiver that was never registered, is logged rather
        // than thrown, so the rest of the teardown still runs.
        try {
            ctx.unregisterReceiver(handoffReceiver)
        } catch (e: Exception) {
            Timber.tag("IntelligentAssistantScreen").e(e, "❌ 注销 handoff 广播失败")
        }
        logAssistantEvent(ctx, "leave_page", 1)
        // Any one of these three flags set is enough to skip teardown.
        val skipTeardown =
            IntelligentAssistantHandoffGate.inProgress ||
                IntelligentAssistantHandoffGate.suppressComposeDisposeEnd ||
                AssistantCallNavigationGate.suppressComposeDisposeEnd
        // Handoff or call navigation in progress: keep the selected resources and the stream
        if (!skipTeardown) {
            RealtimeVoiceDemoScope.clearSelectedResources()
        }
        if (skipTeardown) {
            Timber.tag("IntelligentAssistantScreen").d(
                "onDispose: handoff/call 路径，跳过 end；仅 abortStream 已由导航前处理 " +
                    "callGate=${AssistantCallNavigationGate.suppressComposeDisposeEnd}"
            )
        } else {
            chatVm.abortStream()
        }
    }
}
