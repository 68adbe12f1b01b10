/*
 * Runs three independent side effects for one merged bubble list: caching selected resource
 * titles, handing a converted transcript to the voice continuity handoff, and running the bubble
 * duplicate analysis.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache

/** 写展示缓存 + 暖缓存 + 分析该路径的 bubble diag。 */
internal fun AssistantChatViewModel.rememberSelectedSnapshotAndWarm(
    selectedSnapshot: List<AiChatSelectedResourceResp>?,
    merged: List<ChatBubbleUi>,
    sid: String,
    warmSource: String,
    chatTypeSnapshot: String,
    diagSource: String,
    diagBubbles: List<Pair<Boolean, String>>,
) {
    // A null snapshot skips only the title cache, not the later steps.
    if (selectedSnapshot != null) {
        AssistantVoiceResourceCache.rememberSelectedResourceTitles(selectedSnapshot)
    }
    val continued = ContinuedHistoryMapper.fromChatBubbles(merged)
    // An empty mapped list stores no warm transcript, but the diagnostics below still run.
    if (continued.isNotEmpty()) {
        AiChatVoiceContinuityHandoff.rememberWarmTranscript(
            conversationId = sid,
            historySourceType = warmSource,
            chatType = chatTypeSnapshot,
            messages = continued,
        )
    }
    // The analysis reads diagBubbles rather than merged, under the assistant_chat_bubbles layer.
    analyzeAssistantChatBubbles(diagSource, sid, diagBubbles)
}
