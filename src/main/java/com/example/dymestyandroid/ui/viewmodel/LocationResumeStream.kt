package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatStreamEvent

/** 定位续传流收到的 SSE 事件（流代次已变更时丢弃） */
internal fun AssistantChatViewModel.processLocationResumeFollowUpStreamEvent(
    event: AiChatStreamEvent,
    expectedGen: Long,
    assistantKey: String,
) {
    // Events from a location flow that has since been restarted carry an old generation and are
    // ignored.
    if (expectedGen != locationFlowGeneration) return
    // Completion and unknown events are no-ops here. Text and meta go through the normal assistant
    // handler with the session's current ask ordinal.
    when (event) {
        is AiChatStreamEvent.LocationSnapshot -> handleLocationSnapshot(event, assistantKey)
        is AiChatStreamEvent.TextDelta -> handleAssistantStreamEvent(event, assistantKey, userAskOrdinalInSession)
        is AiChatStreamEvent.Meta -> handleAssistantStreamEvent(event, assistantKey, userAskOrdinalInSession)
        is AiChatStreamEvent.StreamDone -> Unit
        else -> Unit
    }
}
