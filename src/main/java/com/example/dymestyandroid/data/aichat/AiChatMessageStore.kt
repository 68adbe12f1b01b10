/*
 * Loads, saves and deletes the stored messages of one chat session, each call opening the shared
 * AiChatSessionDatabase and going through its message DAO. Session ids are trimmed first, and a
 * blank id makes every call a no-op or an empty result. Suggestions are kept as a JSON array
 * string in one column, encoded on save and decoded on load.
 */
package com.example.dymestyandroid.data.aichat

import android.content.Context
import com.example.dymestyandroid.ui.ChatBubbleUi
import org.json.JSONArray

/**
 * 按 `session_id` 加载/保存消息。保存时丢弃 [ChatBubbleUi.isStreaming]，避免流式占位持久化。
 */
object AiChatMessageStore {

    /**
     * Rows come back in the DAO's order and are always marked not streaming; a stored messageId of
     * 0 or less and a blank language code both become null.
     */
    suspend fun load(context: Context, sessionId: String): List<ChatBubbleUi> {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return emptyList()
        val rows = AiChatSessionDatabase.get(context).aiChatMessageDao().listBySession(sid)
        return rows.map { row ->
            ChatBubbleUi(
                stableKey = row.stableKey,
                role = row.role,
                content = row.content,
                messageId = row.messageId?.takeIf { it > 0L },
                contentLanguageCode = row.contentLanguageCode?.takeIf { it.isNotBlank() },
                isStreaming = false,
                suggestions = decodeSuggestions(row.suggestionsJson),
            )
        }
    }

    suspend fun save(context: Context, sessionId: String, messages: List<ChatBubbleUi>) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        // sortOrder is the index after filtering, so it stays contiguous: messages [A, streaming
        // B, C] are stored as A=0, C=1.
        val entities = messages
            .filter { !it.isStreaming }
            .mapIndexed { index, msg ->
                AiChatMessageEntity(
                    sessionId = sid,
                    stableKey = msg.stableKey,
                    role = msg.role,
                    content = msg.content,
                    messageId = msg.messageId,
                    contentLanguageCode = msg.contentLanguageCode,
                    suggestionsJson = encodeSuggestions(msg.suggestions),
                    sortOrder = index,
                )
            }
        // Replaces the session's whole stored list, so messages missing from the input are
        // removed.
        AiChatSessionDatabase.get(context).aiChatMessageDao().replaceBySession(sid, entities)
    }

    suspend fun delete(context: Context, sessionId: String) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        AiChatSessionDatabase.get(context).aiChatMessageDao().deleteBySession(sid)
    }

    private fun encodeSuggestions(items: List<String>): String {
        if (items.isEmpty()) return "[]"
        return JSONArray(items).toString()
    }

    /**
     * Never throws: malformed JSON yields an empty list, and blank entries are dropped, so ["a","
     * "] decodes to ["a"].
     */
    private fun decodeSuggestions(json: String): List<String> {
        val raw = json.trim()
        if (raw.isEmpty() || raw == "[]") return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optString(i).trim()
                    if (item.isNotEmpty()) add(item)
                }
            }
        }.getOrElse { emptyList() }
    }
}
