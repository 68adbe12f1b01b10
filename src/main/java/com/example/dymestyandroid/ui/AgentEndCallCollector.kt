/*
 * Reacts to each Unit emitted by a flow by logging an agent-ended call event and then leaving the
 * call page through leaveCallPage. It hands leaveCallPage the collector's shared guard, manager,
 * navigation controller and session identifiers.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

private class AgentEndCallCollector(
    private val leavingGuard: AtomicBoolean,
    private val manager: RealtimeVoiceSessionManager,
    private val navController: NavHostController,
    private val ctx: Context,
    private val callPageEnteredAtMs: MutableLongState,
    private val continueAiChatSessionId: String,
    private val pendingHistorySourceType: String,
    private val pendingChatType: String,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.tag("AssistantCallScreen").d("FAREWELL_TIMING sessionEndedByAgentEndCall → leave + BLE 0x09 + endAsync")
        // The event is logged before leaveCallPage runs, so it is recorded ahead of any suspension
        // in the leave step.
        logCallEvent(continueAiChatSessionId, ctx, "end_by_agent", 1)
        // needEnd = true asks the leave step to end the session too. sendBleFinish is passed as
        // false on this path.
        leaveCallPage(
            leavingGuard,
            manager,
            navController,
            ctx,
            callPageEnteredAtMs,
            continueAiChatSessionId,
            pendingHistorySourceType,
            pendingChatType,
            needEnd = true,
            sendBleFinish = false
        )
    }
}
