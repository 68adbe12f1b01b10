/*
 * Reacts to session state changes by comparing each new state with the previous one kept in a
 * shared Ref. It tells a reconnect from a first connect and readies playback or audio focus to
 * match. It clears the reached-active flag when the session returns to IDLE.
 */
package com.example.dymestyandroid.assistant

import com.example.dymestyandroid.ai.AIConvState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class SessionStateCollector(
    private val previousState: Ref.ObjectRef<AIConvState?>,
    private val vm: IntelligentAssistantVM
) : FlowCollector<AIConvState> {
    override suspend fun emit(value: AIConvState) {
        // Going from ACTIVE to CONNECTING counts as a websocket reconnect, so agent playback is
        // readied without flushing.
        if (value == AIConvState.CONNECTING && previousState.element == AIConvState.ACTIVE) {
            Timber.tag("ConnDebug").d("ws_reconnect_enter_connecting")
            AssistantConnectingSfxGate.ensureAgentPlaybackReady(vm.appContext, false, "ws_reconnect_ui")
        } else if (value == AIConvState.ACTIVE) {
            // Example: IDLE→CONNECTING→ACTIVE gives false because the flag is still unset, then
            // ACTIVE→CONNECTING→ACTIVE gives true.
            val isReconnect = vm.sessionEverReachedActive && previousState.element == AIConvState.CONNECTING
            Timber.tag("ConnDebug").d("🔵 ✅ 会话已进入 ACTIVE isReconnect=$isReconnect")
            vm.sessionEverReachedActive = true
            if (isReconnect) {
                vm.manager.preAcquirePlaybackAudioFocus()
            }
        } else if (value == AIConvState.IDLE && previousState.element != null &&
            (previousState.element == AIConvState.CONNECTING || previousState.element == AIConvState.ACTIVE)
        ) {
            Timber.tag("ConnDebug").d("🔵 ✅ 已回到 IDLE")
            AssistantConnectingSfxGate.ensureAgentPlaybackReady(vm.appContext, flush = false, reason = "session_idle")
            // Clearing the flag makes the next ACTIVE count as a first connect.
            vm.sessionEverReachedActive = false
        }
        // Updated last for every state, so each branch above compares against the prior value.
        previousState.element = value
    }
}
