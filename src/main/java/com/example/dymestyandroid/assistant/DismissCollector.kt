/*
 * Calls dismissAndClose for each Unit the collected flow emits, using the same dependencies and
 * dismissInFlight state as CloseCollector.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class DismissCollector(
    private val vm: IntelligentAssistantVM,
    private val manager: RealtimeVoiceSessionManager,
    private val activity: AssistFallbackActivity,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val dismissInFlight: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Unlike CloseCollector, this passes true for both positional flags and sets
        // skipExitAnimation to false explicitly.
        dismissAndClose(vm, manager, activity, ctx, scope, dismissInFlight, true, true, skipExitAnimation = false)
    }
}
