/*
 * Converts chat UI bubbles or server history records into AIConvMessage lists for the handoff
 * object. Both paths drop entries whose role is not user, assistant or agent, or that have no
 * usable content. Entries without their own turn id get "history_N", where N counts the messages
 * kept so far. The server path also drops session-end status rows and agent messages that look
 * like hidden or tool payloads.
 */
package com.example.dymestyandroid.ai.continuity

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.data.aihistory.AiHistoryMapper
import com.example.dymestyandroid.ui.ChatBubbleUi

object ContinuedHistoryMapper {

    /**
     * A bubble with blank text is still kept when it carries a schedule query or create; the
     * stored content is the untrimmed original.
     */
    fun fromChatBubbles(bubbles: List<ChatBubbleUi>): List<AIConvMessage> {
        var ordinal = 0
        return bubbles.mapNotNull { bubble ->
            val role = mapChatRole(bubble.role) ?: return@mapNotNull null
            val content = bubble.content.trim()
            val hasSchedule = bubble.scheduleQuery != null || bubble.scheduleCreate != null
            if (content.isEmpty() && !hasSchedule) return@mapNotNull null
            // Kept bubbles with their own turn id still advance the counter. For [user "hi" with
            // id t1, system "x", agent "yo"], the system bubble is dropped and the agent gets
            // "history_1".
            val turnId = bubble.turnId?.trim()?.ifEmpty { null } ?: "history_$ordinal"
            // 序号按已收录的消息计数
            ordinal++
            AIConvMessage(
                role = role,
                content = bubble.content,
                turnId = turnId,
                scheduleQuery = bubble.scheduleQuery,
                scheduleCreate = bubble.scheduleCreate
            )
        }
    }

    fun fromHistoryDetail(messages: List<AiConversationHistoryMessageResp>): List<AIConvMessage> {
        var ordinal = 0
        return messages.mapNotNull { resp ->
            val role = mapHistoryRole(resp.role) ?: return@mapNotNull null
            val status = resp.status?.trim()?.lowercase().orEmpty()
            // The status is compared trimmed and lowercased, so "Session_End " is also dropped.
            if (status == "session_ended" || status == "session_end") return@mapNotNull null
            val content = resp.content.orEmpty()
            if (content.trim().isEmpty()) return@mapNotNull null
            // Only agent messages get the payload check, so a user message containing JSON is
            // kept.
            if (role == AIConvMessage.Role.AGENT && isHiddenOrSessionPayload(content)) {
                return@mapNotNull null
            }
            val turnId = resp.turnId?.trim()?.ifEmpty { null } ?: "history_$ordinal"
            // 序号按已收录的消息计数
            ordinal++
            AIConvMessage(
                role = role,
                content = content,
                turnId = turnId
            )
        }
    }

    /**
     * "assistant" and "agent" both map to AGENT, and null or other roles return null, which
     * removes the entry.
     */
    private fun mapChatRole(role: String?): AIConvMessage.Role? {
        return when {
            role.orEmpty().trim().equals("user", ignoreCase = true) -> AIConvMessage.Role.USER
            role.orEmpty().trim().equals("assistant", ignoreCase = true) -> AIConvMessage.Role.AGENT
            role.orEmpty().trim().equals("agent", ignoreCase = true) -> AIConvMessage.Role.AGENT
            else -> null
        }
    }

    private fun mapHistoryRole(role: String?): AIConvMessage.Role? {
        return when {
            role.orEmpty().trim().equals("user", ignoreCase = true) -> AIConvMessage.Role.USER
            role.orEmpty().trim().equals("assistant", ignoreCase = true) -> AIConvMessage.Role.AGENT
            role.orEmpty().trim().equals("agent", ignoreCase = true) -> AIConvMessage.Role.AGENT
            else -> null
        }
    }

    /**
     * Matches a "type" key set to session_end, tool_call or tool_result anywhere in the text,
     * allowing whitespace around the colon and ignoring case.
     */
    private val HIDDEN_TYPE_REGEX =
        Regex("""\"type\"\s*:\s*\"(session_end|tool_call|tool_result)\"""", RegexOption.IGNORE_CASE)

    private fun isHiddenOrSessionPayload(content: String): Boolean {
        val raw = content
        if (AiHistoryMapper.isHiddenHistoryPayload(raw)) return true
        val t = raw.trim()
        // The regex runs only on text that starts like a JSON object, after the shared mapper
        // check has had its chance to return true.
        if (!t.startsWith("{")) return false
        return HIDDEN_TYPE_REGEX.containsMatchIn(t)
    }
}
