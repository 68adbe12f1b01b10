/*
 * Calls dismissAndClose for each Unit the collected flow emits, passing the held view model,
 * session manager, activity, context, scope and shared dismissInFlight flag, with
 * applyDismissScrimForEmptyTap set to false.
 */
package com.example.dymestyandroid.assistant

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class CloseCollector(
    private val vm: IntelligentAssistantVM,
    private val manager: RealtimeVoiceSessionManager,
    private val activity: AssistFallbackActivity,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val dismissInFlight: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The trailing true is positional, so it binds to whichever parameter follows
        // applyDismissScrimForEmptyTap in dismissAndClose.
        dismissAndClose(
            vm = vm,
            manager = manager,
            activity = activity,
            appContext = ctx,
            scope = scope,
            dismissInFlight = dismissInFlight,
            applyDismissScrimForEmptyTap = false,
            true
        )
    }
}
