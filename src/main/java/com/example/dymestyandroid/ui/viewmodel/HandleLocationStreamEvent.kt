/*
 * Dispatches one location stream event: snapshots go to the location handler, and text and meta go
 * to the assistant handler.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatStreamEvent

internal suspend fun AssistantChatViewModel.handleLocationStreamEvent(
    event: AiChatStreamEvent,
    flowGen: Long,
    assistantKey: String?,
) {
    // Events from a superseded location flow are dropped.
    if (flowGen != locationFlowGeneration) return
    when (event) {
        is AiChatStreamEvent.LocationSnapshot -> handleLocationSnapshot(event, assistantKey)
        is AiChatStreamEvent.TextDelta,
        is AiChatStreamEvent.Meta,
        -> handleAssistantStreamEvent(event, assistantKey, userAskOrdinalInSession)
        is AiChatStreamEvent.StreamDone -> Unit
    }
}
