/*
 * Reconciles a chat bubble list reloaded from an API with the local list, and finds an assistant
 * bubble again after such a reload. The two preserve functions append the local trailing assistant
 * bubble, with streaming turned off, when the API list lacks it. The second one builds on the
 * first and also matches by trimmed content and stableKey. assistantOrdinalInConversation captures
 * a bubble's assistant position before a reload. findAssistantBubbleAfterReload and
 * resolveRegenerateBubbleIndex then try key, messageId, that ordinal, the preceding user message
 * and content as successive fallbacks. Role checks ignore case throughout.
 */
package com.example.dymestyandroid.data.aichat

import com.example.dymestyandroid.ui.ChatBubbleUi

/** API 结果末尾为 user 且缺少本地末尾 assistant 时，将其追加（结束流式状态）。 */
internal fun preserveTrailingAssistantIfMissingFromApi(
    prev: List<ChatBubbleUi>,
    fromApi: List<ChatBubbleUi>
): List<ChatBubbleUi> {
    // An empty API result keeps the local list instead of clearing it.
    if (fromApi.isEmpty()) return prev
    val last = fromApi.last()
    // Only an API list ending on a user message is treated as missing the answer; a null role also
    // returns fromApi unchanged.
    if (last.role?.equals("user", ignoreCase = true) != true) return fromApi
    val prevLastAssistant = prev.lastOrNull()?.takeIf { it.role.equals("assistant", ignoreCase = true) } ?: return fromApi
    val assistantMid = prevLastAssistant.messageId
    // A local bubble without a messageId cannot be matched by id here, so it is appended.
    if (assistantMid != null) {
        val exists = fromApi.any { it.messageId == assistantMid && it.role.equals("assistant", ignoreCase = true) }
        if (exists) return fromApi
    }
    return fromApi + prevLastAssistant.copy(isStreaming = false)
}

/**
 * API 结果缺少本地末尾 assistant 回答时将其追加。
 *
 * - 与 [preserveTrailingAssistantIfMissingFromApi] 不同，不要求 API 末尾是 user。
 * - 比较去首尾空白后的正文，避免仅首尾空白不同导致误判未命中。
 */
internal fun preserveLocalTrailingAssistantAnswerIfMissingFromApi(
    prev: List<ChatBubbleUi>,
    fromApi: List<ChatBubbleUi>
): List<ChatBubbleUi> {
    // If base already received the local tail from the first function, the messageId or content
    // checks below catch it, so it is not appended twice.
    val base = preserveTrailingAssistantIfMissingFromApi(prev, fromApi)
    val localTail = prev.lastOrNull()?.takeIf { last ->
        last.role.equals("assistant", ignoreCase = true) && last.content.isNotBlank()
    } ?: return base
    val normalizedTail = localTail.content.trim()
    val localTailMid = localTail.messageId
    if (localTailMid != null &&
        base.any { it.messageId == localTailMid && it.role.equals("assistant", ignoreCase = true) }
    ) {
        return base
    }
    // The match may be anywhere in base, so an identical answer earlier in the conversation also
    // suppresses the append.
    if (base.any {
            it.role.equals("assistant", ignoreCase = true) && it.content.trim() == normalizedTail
        }
    ) {
        return base
    }
    val baseTail = base.lastOrNull()
    // A matching stableKey on the last bubble is treated as the same bubble even if its id and
    // content differ.
    if (baseTail?.stableKey == localTail.stableKey) return base
    return base + localTail.copy(isStreaming = false)
}

internal fun assistantOrdinalInConversation(
    messages: List<ChatBubbleUi>,
    bubbleStableKey: String
): Int? {
    val idx = messages.indexOfFirst { it.stableKey == bubbleStableKey }
    if (idx < 0) return null
    // Counts assistants up to and including the target, minus one. For roles [user, assistant,
    // user, assistant] with the target at index 3, this gives 2 - 1 = 1. A user-role target yields
    // the number of assistants before it minus one, which can be -1.
    return messages.subList(0, idx + 1).count { b ->
        b.role.equals("assistant", ignoreCase = true)
    } - 1
}

internal fun findAssistantBubbleAfterReload(
    messages: List<ChatBubbleUi>,
    hintStableKey: String,
    hintMessageId: Long?,
    hintContent: String,
    assistantOrdinal: Int?,
    precedingUserMessageId: Long?,
    fallback: ChatBubbleUi
): ChatBubbleUi {
    // Lookups run from most to least specific, and the first hit wins.
    if (hintMessageId != null) {
        messages.firstOrNull {
            it.messageId == hintMessageId && it.role.equals("assistant", ignoreCase = true)
        }?.let { return it }
    }
    messages.firstOrNull { it.stableKey == hintStableKey }?.let { return it }
    // A negative ordinal, such as -1 from a user-role key, skips this step.
    if (assistantOrdinal != null && assistantOrdinal >= 0) {
        messages.filter { it.role.equals("assistant", ignoreCase = true) }
            .getOrNull(assistantOrdinal)
            ?.let { return it }
    }
    if (precedingUserMessageId != null) {
        val userIdx = messages.indexOfFirst {
            it.messageId == precedingUserMessageId && it.role.equals("user", ignoreCase = true)
        }
        if (userIdx >= 0) {
            // Takes the first assistant anywhere after that user message, not only the one
            // directly after it.
            messages.subList(userIdx + 1, messages.size)
                .firstOrNull { it.role.equals("assistant", ignoreCase = true) }
                ?.let { return it }
        }
    }
    // Blank hint content skips the content match and returns the fallback.
    val normalized = hintContent.trim()
    if (normalized.isNotEmpty()) {
        messages.firstOrNull {
            it.role.equals("assistant", ignoreCase = true) && it.content.trim() == normalized
        }?.let { return it }
        return fallback
    }
    return fallback
}

/** 重新生成前定位 assistant 气泡；stableKey/messageId 变化时用序号与上文 user 定位。 */
internal fun resolveRegenerateBubbleIndex(
    messages: List<ChatBubbleUi>,
    stableKey: String?,
    messageId: Long?,
    assistantOrdinal: Int?,
    precedingUserMessageId: Long?
): Int {
    // Unlike the messageId lookup, the stableKey match does not check the role.
    if (stableKey != null) {
        messages.indexOfFirst { it.stableKey == stableKey }.takeIf { it >= 0 }?.let { return it }
    }
    if (messageId != null) {
        messages.indexOfFirst {
            it.messageId == messageId && it.role.equals("assistant", ignoreCase = true)
        }.takeIf { it >= 0 }?.let { return it }
    }
    if (assistantOrdinal != null && assistantOrdinal >= 0) {
        var assistantCount = 0
        // The ordinal is zero-based, so ordinal 1 returns the index of the second assistant
        // bubble.
        messages.forEachIndexed { index, bubble ->
            if (bubble.role.equals("assistant", ignoreCase = true)) {
                if (assistantCount == assistantOrdinal) return index
                assistantCount++
            }
        }
    }
    if (precedingUserMessageId != null) {
        val userIdx = messages.indexOfFirst {
            it.messageId == precedingUserMessageId && it.role.equals("user", ignoreCase = true)
        }
        if (userIdx >= 0) {
            for (i in (userIdx + 1) until messages.size) {
                if (messages[i].role.equals("assistant", ignoreCase = true)) return i
            }
        }
    }
    // Returns -1 when no strategy finds a bubble, the same convention as indexOfFirst.
    return -1
}
