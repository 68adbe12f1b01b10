/*
 * Mirrors each Boolean from the collected flow straight into the view model's agent-text-pending
 * state, with no filtering.
 */
package com.example.dymestyandroid.assistant

import kotlinx.coroutines.flow.FlowCollector

internal class AgentTextPendingCollector(private val vm: IntelligentAssistantVM) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        vm._isAgentTextPending.value = value
    }
}
