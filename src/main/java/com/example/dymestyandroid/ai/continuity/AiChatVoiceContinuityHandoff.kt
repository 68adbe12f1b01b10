/*
 * Holds, in one process-wide object, the state passed between the chat and voice screens when one
 * continues into the other or returns to it. A continue starts with beginContinueFromChat, which
 * stores the session id and type hints. prepareContinuedHistory then stores the messages and,
 * while an id is pending, also caches them as the warm transcript. Before returning,
 * commitLogicalConversationForReturn records the session and the schedule cards and drops the
 * pending continue fields. The target screen reads these through take methods, which clear each
 * value so it is applied only once. Each field is volatile, but related fields are written one
 * after another with no lock around them.
 */
package com.example.dymestyandroid.ai.continuity

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ui.ChatBubbleUi

/**
 * AI Chat / Voice 模式共享会话接力：目标会话灌入的历史 + 返回另一模式时的逻辑会话标识。
 * 语义为「最近一次跨模式接力状态」，非 AI Chat 独占；单例内存级
 */
object AiChatVoiceContinuityHandoff {

    /**
     * Cap on cached messages: a 120-message history is cut to its last 50 by
     * rememberWarmTranscript.
     */
    private const val warmTranscriptMaxMessages = 50

    /**
     * Set by prepareContinuedHistory and cleared only by takeContinuedHistory or clear, so
     * commitLogicalConversationForReturn leaves it in place.
     */
    @Volatile
    private var pendingContinuedHistory: List<AIConvMessage>? = null

    /**
     * A trimmed, non-blank id from beginContinueFromChat; prepareContinuedHistory fills the warm
     * cache only while this is set.
     */
    @Volatile
    private var pendingContinueAiChatSessionId: String? = null

    /** true 表示目标 UI 应重读最新对话。 */
    @Volatile
    var refreshChatOnReturn: Boolean = false
        /**
         * beginContinueFromChat and commitLogicalConversationForReturn raise it, and
         * consumeRefreshChatOnReturn and clear lower it.
         */
        private set

    /**
     * Blank input is stored as null; commitLogicalConversationForReturn falls back to this when
     * its own chatType is blank.
     */
    @Volatile
    private var pendingChatType: String? = null

    @Volatile
    private var pendingHistorySourceType: String? = null

    /** 最近一次缓存的会话 transcript。 */
    @Volatile
    private var warmTranscript: WarmTranscript? = null

    /**
     * This is a single slot, so each successful rememberWarmTranscript replaces the previous
     * transcript whatever its conversation id.
     */
    private data class WarmTranscript(
        val conversationId: String,
        val historySourceType: String,
        val chatType: String?,
        val messages: List<AIConvMessage>
    )

    @Volatile
    private var returnLogicalConversation: LogicalConversation? = null

    /**
     * Keyed by user-message ordinal and stored as given, so an empty map is kept as empty rather
     * than null.
     */
    @Volatile
    private var returnScheduleCardsByUserOrdinal: Map<Int, List<ChatBubbleUi>>? = null

    /** 从 Chat / Voice 发起「继续」前写入，供 Voice / Chat 首屏灌入。 */
    fun beginContinueFromChat(
        aiChatSessionId: String,
        chatType: String? = null,
        historySourceType: String? = null
    ) {
        val sid = aiChatSessionId.trim()
        // A blank id returns here before any field changes, so the refresh flag stays unset.
        if (sid.isEmpty()) return
        pendingContinueAiChatSessionId = sid
        refreshChatOnReturn = true
        // A null or blank argument clears an earlier pending value instead of keeping it.
        pendingChatType = chatType?.trim()?.ifEmpty { null }
        pendingHistorySourceType = historySourceType?.trim()?.ifEmpty { null }
    }

    fun prepareContinuedHistory(messages: List<AIConvMessage>) {
        // Stored even when empty, and it replaces any earlier pending list.
        pendingContinuedHistory = messages
        val sid = pendingContinueAiChatSessionId?.trim()?.ifEmpty { null }
        // With no pending id or an empty list, the warm cache keeps its earlier contents.
        if (sid != null && messages.isNotEmpty()) {
            rememberWarmTranscript(
                conversationId = sid,
                historySourceType = pendingHistorySourceType,
                chatType = pendingChatType,
                messages = messages
            )
        }
    }

    /** 缓存会话历史（只保留最近 [warmTranscriptMaxMessages] 条），供后续按会话 id 取用。 */
    fun rememberWarmTranscript(
        conversationId: String,
        historySourceType: String?,
        chatType: String? = null,
        messages: List<AIConvMessage>
    ) {
        val cid = conversationId.trim()
        if (cid.isEmpty()) return
        if (messages.isEmpty()) return
        // A null or blank source is stored as "ai_chat", so later source-filtered peeks compare
        // against that value.
        val src = historySourceType?.trim()?.ifEmpty { null } ?: "ai_chat"
        val trimmed = if (messages.size > warmTranscriptMaxMessages) {
            messages.takeLast(warmTranscriptMaxMessages)
        } else {
            messages
        }
        warmTranscript = WarmTranscript(
            conversationId = cid,
            historySourceType = src,
            chatType = chatType?.trim()?.ifEmpty { null },
            messages = trimmed
        )
    }

    fun peekWarmTranscriptMessages(
        conversationId: String,
        historySourceType: String? = null
    ): List<AIConvMessage>? {
        val w = warmTranscript ?: return null
        val cid = conversationId.trim()
        // Ids match case-insensitively after trimming the argument, so "ABC " finds a transcript
        // stored as "abc".
        if (cid.isEmpty() || !w.conversationId.equals(cid, ignoreCase = true)) return null
        val src = historySourceType?.trim()?.ifEmpty { null }
        // A null or blank source skips the source check, so any cached source matches.
        if (src != null && !w.historySourceType.equals(src, ignoreCase = true)) return null
        return w.messages.takeIf { it.isNotEmpty() }
    }

    /**
     * Reads without clearing, unlike takeContinuedHistory.
     */
    fun peekContinuedHistory(): List<AIConvMessage>? = pendingContinuedHistory

    /** 取出并清空，避免重复灌入。 */
    fun takeContinuedHistory(): List<AIConvMessage>? {
        val out = pendingContinuedHistory
        pendingContinuedHistory = null
        return out
    }

    fun peekContinueAiChatSessionId(): String? = pendingContinueAiChatSessionId

    fun takeContinueAiChatSessionId(): String? {
        val out = pendingContinueAiChatSessionId
        pendingContinueAiChatSessionId = null
        return out
    }

    fun peekPendingChatType(): String? = pendingChatType

    fun peekPendingHistorySourceType(): String? = pendingHistorySourceType

    fun takePendingChatType(): String? {
        val out = pendingChatType
        pendingChatType = null
        return out
    }

    fun takePendingHistorySourceType(): String? {
        val out = pendingHistorySourceType
        pendingHistorySourceType = null
        return out
    }

    /**
     * 返回目标模式前调用：记录逻辑会话边界与卡片快照，并清空待接力的会话状态。
     * 目标页可用 [peekReturnLogicalConversation] 读取。
     */
    fun commitLogicalConversationForReturn(
        aiChatSessionId: String,
        chatType: String? = null,
        historySourceType: String? = null,
        scheduleCardsByUserOrdinal: Map<Int, List<ChatBubbleUi>> = emptyMap()
    ) {
        val sid = aiChatSessionId.trim()
        if (sid.isEmpty()) return
        // The chat type falls back to the argument, then the pending value, then "voice". For
        // example, with no argument and nothing pending, ct is "voice", so hst below becomes
        // "ai_voice"; a chatType of "text" with no pending source gives "ai_chat".
        val ct = chatType?.trim()?.ifEmpty { null } ?: pendingChatType ?: "voice"
        val hst = historySourceType?.trim()?.ifEmpty { null }
            ?: pendingHistorySourceType
            ?: if (ct.equals("voice", ignoreCase = true)) {
                "ai_voice"
            } else {
                "ai_chat"
            }
        returnLogicalConversation = LogicalConversation(
            aiChatSessionId = sid,
            historySourceType = hst,
            chatType = ct
        )
        // Replaces any earlier snapshot outright; the empty-map default is stored as empty.
        returnScheduleCardsByUserOrdinal = scheduleCardsByUserOrdinal
        refreshChatOnReturn = true
        // Only the continue fields are cleared here; pendingContinuedHistory and warmTranscript
        // survive the return.
        pendingContinueAiChatSessionId = null
        pendingChatType = null
        pendingHistorySourceType = null
    }

    fun peekReturnLogicalConversation(): LogicalConversation? = returnLogicalConversation

    fun takeReturnLogicalConversation(): LogicalConversation? {
        val out = returnLogicalConversation
        returnLogicalConversation = null
        return out
    }

    fun takeReturnScheduleCardsByUserOrdinal(): Map<Int, List<ChatBubbleUi>>? {
        val out = returnScheduleCardsByUserOrdinal
        returnScheduleCardsByUserOrdinal = null
        return out
    }

    /**
     * Returns the flag and resets it, so a second call without a new continue or commit returns
     * false.
     */
    fun consumeRefreshChatOnReturn(): Boolean {
        val out = refreshChatOnReturn
        refreshChatOnReturn = false
        return out
    }

    /**
     * Resets every field, including the warm cache.
     */
    fun clear() {
        pendingContinueAiChatSessionId = null
        refreshChatOnReturn = false
        pendingChatType = null
        pendingHistorySourceType = null
        returnLogicalConversation = null
        returnScheduleCardsByUserOrdinal = null
        pendingContinuedHistory = null
        warmTranscript = null
    }
}
