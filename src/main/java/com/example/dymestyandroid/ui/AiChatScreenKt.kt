/*
 * Turns API message rows into chat bubble models and, on reload, reconciles them with the bubbles
 * already shown. mapApiMessagesToUi builds fresh bubbles, and mergeReloadPreservingStableKeys
 * takes the previous list together with that output so unchanged server messages keep their
 * earlier keys and locally filled fields.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.api.MessageList

private const val TAG = "AiChatScreen"

private val AiChatBubbleCornerRadius = 18.dp

/** Полупрозрачный белый фон для блоков кода. */
private val AiChatGlassCodeBackground = Color.White.copy(alpha = 0.35f)

/**
 * Строит модели пузырей из сообщений API. Ключ — `msg_<id>_<role>` для сообщений с id > 0,
 * иначе собирается из индекса, времени создания, роли и хэша текста.
 */
private fun mapApiMessagesToUi(rows: List<MessageList>): List<ChatBubbleUi> =
    rows.mapIndexed { index, m ->
        val serverId = m.id?.takeIf { it > 0L }
        // Only positive ids count as server ids, so an id of 0 or null falls back to the composite
        // key, which changes whenever position, time or text changes.
        val stableKey =
            when {
                serverId != null -> "msg_${serverId}_${m.role}"
                else -> {
                    val t = m.createTime ?: ""
                    "api_${index}_${t}_${m.role}_${m.content.hashCode()}"
                }
            }
        ChatBubbleUi(
            stableKey = stableKey,
            role = m.role,
            content = m.content,
            messageId = serverId,
            contentLanguageCode = m.contentLanguageCode?.takeIf { it.isNotBlank() },
        )
    }

/**
 * Сохраняем [ChatBubbleUi.stableKey] для того же [ChatBubbleUi.messageId] и роли, если текст в API не отличается;
 * иначе берём элемент из API без изменений.
 */
private fun mergeReloadPreservingStableKeys(
    prev: List<ChatBubbleUi>,
    fromApi: List<ChatBubbleUi>,
): List<ChatBubbleUi> =
    fromApi.map { api ->
        val serverId = api.messageId ?: return@map api
        // Role is compared case-insensitively, so "USER" and "user" with the same id pair up; if
        // the previous list holds duplicates, the first match wins.
        val old =
            prev.firstOrNull { old ->
                old.messageId == serverId && old.role.equals(api.role, ignoreCase = true)
            } ?: return@map api
        // Differences only in leading or trailing whitespace still count as unchanged; any other
        // edit returns the API bubble with its new key.
        if (old.content.trim() != api.content.trim()) return@map api
        // API values win where present; empty suggestions or null language codes fall back to the
        // previous bubble's values.
        api.copy(
            stableKey = old.stableKey,
            suggestions =
                if (api.suggestions.isNotEmpty()) api.suggestions else old.suggestions,
            contentLanguageCode = api.contentLanguageCode ?: old.contentLanguageCode,
            ttsLanguageCode = api.ttsLanguageCode ?: old.ttsLanguageCode,
        )
    }
