/*
 * Turns chat message rows from the API into chat bubbles and reconciles them with the bubbles
 * shown before. mapApiMessagesToUi resolves each row's id from the row or from
 * AiChatMessageIdCache and derives a stable key from it. The merge functions take the earlier list
 * as prev and the freshly mapped list as fromApi: one fills in missing message ids, the other
 * keeps earlier stable keys, suggestions, language codes and sometimes longer text. The remaining
 * helpers clear assistant suggestions and escape and truncate streamed text for logging.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi

internal fun mapApiMessagesToUi(rows: List<MessageList>, sessionId: String, ctx: Context): List<ChatBubbleUi> =
    rows.mapIndexed { i, m ->
        val id = m.id?.takeIf { it > 0 } ?: AiChatMessageIdCache.lookup(ctx, sessionId, m.role, m.content)
        // A missing createTime contributes an empty segment to the fallback key.
        val t = m.createTime?.toString() ?: ""
        // With an id the key does not depend on position, e.g. id 42 and role "user" give
        // "msg_42_user"; without one the key includes the row index, so inserting an earlier row
        // changes the keys of every later row.
        val stable = if (id != null) {
            "msg_${id}_${m.role}"
        } else {
            "api_${i}_${t}_${m.role}_${m.content.hashCode()}"
        }
        ChatBubbleUi(
            stableKey = stable,
            role = m.role,
            content = m.content,
            messageId = id,
            contentLanguageCode = m.contentLanguageCode?.takeIf { it.isNotBlank() },
        )
    }

/**
 * 为缺少 messageId 的行从 prev 补全：先按 role 与正文匹配，再按同下标且同 role 兜底。
 */
internal fun mergeApiWithPrevMessageIds(prev: List<ChatBubbleUi>, fromApi: List<ChatBubbleUi>): List<ChatBubbleUi> {
    // Seeded with ids the API rows already carry, so an id from prev is never copied onto a second
    // row.
    val taken = fromApi.mapNotNull { it.messageId }.toMutableSet()
    return fromApi.mapIndexed { index, api ->
        if (api.messageId != null) return@mapIndexed api
        // The first earlier row with the same role and trimmed text whose id is not yet taken
        // wins, so repeated identical texts get distinct ids.
        val match =
            prev.find {
                // Roles are compared ignoring case and content ignoring surrounding whitespace.
                it.messageId != null &&
                    it.messageId !in taken &&
                    it.role.equals(api.role, ignoreCase = true) &&
                    it.content.trim() == api.content.trim()
            }
        when {
            match?.messageId != null -> {
                match.messageId?.let { taken.add(it) }
                api.copy(messageId = match.messageId)
            }
            else -> {
                // Positional fallback: the prev row at the same index only needs a matching role
                // and an unused id, and its text may differ.
                val p = prev.getOrNull(index)
                if (p?.messageId != null && p.messageId !in taken && p.role.equals(api.role, ignoreCase = true)) {
                    p.messageId?.let { taken.add(it) }
                    api.copy(messageId = p.messageId)
                } else {
                    api
                }
            }
        }
    }
}

/**
 * 按 messageId 与 role 匹配既有行，保留其 [ChatBubbleUi.stableKey]。
 *
 * 正文不同且本地正文更长（或等长）且非空时保留本地正文，否则用接口 `content`。
 */
internal fun mergeReloadPreservingStableKeys(
    prev: List<ChatBubbleUi>,
    fromApi: List<ChatBubbleUi>,
): List<ChatBubbleUi> =
    fromApi.map { ui ->
        val mid = ui.messageId ?: return@map ui
        // Rows without an id, or with no earlier row of the same id and role, keep the key built
        // by mapApiMessagesToUi.
        val old = prev.find { it.messageId == mid && it.role.equals(ui.role, ignoreCase = true) }
            ?: return@map ui
        // 接口无 suggestions 时沿用本地
        val mergedSuggestions = if (ui.suggestions.isNotEmpty()) ui.suggestions else old.suggestions
        val mergedLangCode = ui.contentLanguageCode ?: old.contentLanguageCode
        val base =
            when {
                // Example: local "Hello world" against API "Hello" keeps the local text because it
                // is longer; if the API text is longer, or the local text is blank, the API text
                // is used.
                old.content.trim() != ui.content.trim() &&
                    old.content.length >= ui.content.length &&
                    old.content.isNotBlank() ->
                    ui.copy(
                        stableKey = old.stableKey,
                        content = old.content,
                        contentLanguageCode = mergedLangCode,
                        suggestions = mergedSuggestions,
                    )
                else ->
                    ui.copy(
                        stableKey = old.stableKey,
                        contentLanguageCode = mergedLangCode,
                        suggestions = mergedSuggestions,
                    )
            }
        base
    }

/** 清空 assistant 消息上的 suggestions。 */
internal fun clearAssistantSuggestions(messages: List<ChatBubbleUi>): List<ChatBubbleUi> =
    messages.map { msg ->
        if (msg.role.equals("assistant", ignoreCase = true) && msg.suggestions.isNotEmpty()) {
            msg.copy(suggestions = emptyList())
        } else {
            msg
        }
    }

internal fun formatAiChatStreamTextForLog(raw: String, maxChars: Int = 4000): String {
    val escaped = raw
        .replace("\\", "\\\\")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("\t", "\\t")
    // Escaping runs before the length check, so maxChars counts escaped characters while totalLen
    // reports the raw length; "a\nb" becomes "a\\nb", four characters.
    return if (escaped.length <= maxChars) escaped else escaped.take(maxChars) + "…(totalLen=${raw.length})"
}
