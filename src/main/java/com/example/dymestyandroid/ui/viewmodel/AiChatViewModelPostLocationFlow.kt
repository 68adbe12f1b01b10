/*
 * Routes stream events from a location follow-up to the assistant message keyed by assistantKey.
 * Text deltas are appended, location snapshots are handled, and other events are ignored.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatStreamEvent

internal class AiChatViewModelPostLocationFlow(
    private val flowGen: Long,
    private val model: AiChatViewModel,
    private val assistantKey: String,
) {
    suspend operator fun invoke(event: AiChatStreamEvent) {
        // Events from a flow that a newer generation has replaced are dropped.
        if (flowGen != model.locationFlowGeneration) return
        when (event) {
            is AiChatStreamEvent.TextDelta -> model.appendStreamingTextDelta(assistantKey, event.text)
            is AiChatStreamEvent.LocationSnapshot -> model.handleAiChatLocationSnapshot(event, assistantKey)
            else -> Unit
        }
    }

}
