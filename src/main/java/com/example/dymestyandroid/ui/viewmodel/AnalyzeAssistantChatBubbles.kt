package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aihistory.AiHistoryDupDiag

/** 以 "assistant_chat_bubbles" 模块标签分析气泡重复情况。 */
internal fun analyzeAssistantChatBubbles(
    diagSource: String,
    sid: String,
    diagBubbles: List<Pair<Boolean, String>>,
) = AiHistoryDupDiag.analyzeBubbles(
    layer = "assistant_chat_bubbles",
    sourceType = diagSource,
    conversationId = sid,
    bubbles = diagBubbles,
)
