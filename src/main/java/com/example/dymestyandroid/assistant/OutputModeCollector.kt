package com.example.dymestyandroid.assistant

import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted output-mode string unchanged into the view model's output-mode state.
 */
internal class OutputModeCollector(private val vm: IntelligentAssistantVM) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        vm._outputMode.value = value
    }
}
