package com.example.dymestyandroid.ai.continuity

/**
 * 逻辑会话身份：会话 id、历史来源类型（`source_type`）与可选的聊天类型（`chat_type`）。
 */
data class LogicalConversation(
    val aiChatSessionId: String,
    val historySourceType: String,
    val chatType: String? = null,
)
