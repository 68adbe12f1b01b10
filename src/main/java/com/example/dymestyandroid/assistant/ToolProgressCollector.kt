package com.example.dymestyandroid.assistant

import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted tool-progress string unchanged into the view model's tool-progress state.
 */
internal class ToolProgressCollector(private val vm: IntelligentAssistantVM) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        vm._toolProgress.value = value
    }
}
