package com.example.dymestyandroid.ai.continuity

import com.example.dymestyandroid.ai.AIConvMessage

/**
 * 进程内 Warm Transcript 缓存条目。
 *
 * **只**缓存 transcript（[messages]），不缓存 Compose UI 对象。
 */
data class WarmTranscript(
    /** 逻辑会话 id。 */
    val conversationId: String,
    /** 命中时的 `source_type`。 */
    val historySourceType: String,
    /** 命中时的 `chat_type`（如 `voice` / `text`）。 */
    val chatType: String? = null,
    /** 已拼接的消息列表（[AIConvMessage]）。 */
    val messages: List<AIConvMessage>,
)
