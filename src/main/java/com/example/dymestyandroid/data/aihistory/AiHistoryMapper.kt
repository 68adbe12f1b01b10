/*
 * Converts AI conversation history between server response objects and cached entity rows, in both
 * directions. Conversation rows keep source metadata as org.json text and selected resources as
 * Gson text, and toResp decodes both back. Message rows get a messageKey built from the server id
 * or from other message fields. Each toEntity stamps cachedAt with the current time.
 * isHiddenHistoryPayload separately flags message content that holds tool or session-end JSON.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

object AiHistoryMapper {
    private val gson = Gson()
    /**
     * Gson needs the full generic type so that list elements are read back as
     * AiChatSelectedResourceResp rather than generic maps.
     */
    private val selectedResourcesType = object : TypeToken<List<AiChatSelectedResourceResp>>() {}.type

    fun toEntity(
        userId: String,
        item: AiConversationHistoryItemResp,
        previousSelectedResourcesJson: String? = null
    ): AiHistoryConversationEntity? {
        // Both identity fields are trimmed, and if either is null or blank the item is rejected
        // with null, so callers must skip it; for example, a sourceType of "  " becomes "" and the
        // item is dropped.
        val sourceType = item.sourceType?.trim().orEmpty()
        val conversationId = item.conversationId?.trim().orEmpty()
        if (sourceType.isEmpty() || conversationId.isEmpty()) return null
        return AiHistoryConversationEntity(
            userId = userId,
            sourceType = sourceType,
            conversationId = conversationId,
            chatType = item.chatType,
            audioRecordId = item.audioRecordId,
            title = item.title,
            summary = item.summary,
            status = item.status,
            startedAt = item.startedAt,
            lastMessageAt = item.lastMessageAt,
            endedAt = item.endedAt,
            durationSeconds = item.durationSeconds,
            messageCount = item.messageCount,
            sourceMetadataJson = encodeMetadata(item.sourceMetadata),
            // Keep the previously cached selection only when the server sent none
            selectedResourcesJson = item.selectedResources.let {
                // A non-null empty list still replaces the cached value. If encoding fails, the
                // column becomes null rather than the previous selection.
                if (it != null) encodeSelectedResources(it) else previousSelectedResourcesJson
            },
            cachedAt = System.currentTimeMillis()
        )
    }

    fun toResp(entity: AiHistoryConversationEntity): AiConversationHistoryItemResp {
        // Metadata entries whose value is null, including JSON nulls, are dropped when the
        // response map is rebuilt.
        return AiConversationHistoryItemResp(
            sourceType = entity.sourceType,
            conversationId = entity.conversationId,
            chatType = entity.chatType,
            audioRecordId = entity.audioRecordId,
            title = entity.title,
            summary = entity.summary,
            status = entity.status,
            startedAt = entity.startedAt,
            lastMessageAt = entity.lastMessageAt,
            endedAt = entity.endedAt,
            durationSeconds = entity.durationSeconds,
            messageCount = entity.messageCount,
            sourceMetadata = decodeMetadata(entity.sourceMetadataJson)?.filterValues { it != null }?.mapValues { it.value!! },
            selectedResources = decodeSelectedResources(entity.selectedResourcesJson)
        )
    }

    fun toEntity(
        userId: String,
        sourceType: String,
        conversationId: String,
        message: AiConversationHistoryMessageResp,
        index: Int
    ): AiHistoryMessageEntity {
        // Without a server id, the key joins turnId, role, createTime and the index with "|" and
        // skips nulls; for example, "t1", "user", no time and index 3 give "t1|user|3". sortOrder
        // falls back to the list index.
        return AiHistoryMessageEntity(
            userId = userId,
            sourceType = sourceType,
            conversationId = conversationId,
            messageKey = message.id?.toString()
                ?: listOfNotNull(
                    message.turnId,
                    message.role,
                    message.createTime,
                    index.toString()
                ).joinToString("|").ifBlank { "idx_$index" },
            serverMessageId = message.id,
            role = message.role,
            content = message.content,
            status = message.status,
            turnId = message.turnId,
            timeOffsetSeconds = message.timeOffsetSeconds,
            sortOrder = message.sortOrder ?: index,
            createTime = message.createTime,
            cachedAt = System.currentTimeMillis()
        )
    }

    fun toResp(entity: AiHistoryMessageEntity): AiConversationHistoryMessageResp {
        return AiConversationHistoryMessageResp(
            id = entity.serverMessageId,
            role = entity.role,
            content = entity.content,
            status = entity.status,
            turnId = entity.turnId,
            timeOffsetSeconds = entity.timeOffsetSeconds,
            sortOrder = entity.sortOrder,
            createTime = entity.createTime
        )
    }

    /**
     * Returns true only for content that starts with "{" after trimming and parses as a JSON
     * object whose "type", trimmed and lowercased, is one of the three listed. For example,
     * {"type":" Tool_Call "} matches. A missing type or a parse error gives false.
     */
    fun isHiddenHistoryPayload(content: String): Boolean {
        val trimmed = content.trim()
        if (!trimmed.startsWith("{")) return false
        return runCatching {
            when (JSONObject(trimmed).optString("type").trim().lowercase()) {
                "tool_call", "tool_result", "session_end" -> true
                else -> false
            }
        }.getOrDefault(false)
    }

    private fun encodeSelectedResources(list: List<AiChatSelectedResourceResp>): String? {
        // An encoding failure yields null instead of throwing.
        return runCatching { gson.toJson(list, selectedResourcesType) }.getOrNull()
    }

    private fun decodeSelectedResources(raw: String?): List<AiChatSelectedResourceResp>? {
        // Null, blank or malformed text decodes to null, so a bad cached value never breaks
        // toResp.
        if (raw.isNullOrBlank()) return null
        return runCatching { gson.fromJson<List<AiChatSelectedResourceResp>>(raw, selectedResourcesType) }.getOrNull()
    }

    private fun encodeMetadata(map: Map<String, Any?>?): String? {
        // An empty map is stored as null, not "{}", so it reads back as null.
        if (map.isNullOrEmpty()) return null
        return runCatching {
            val json = JSONObject()
            // Null values are stored as JSONObject.NULL so that the key survives. decodeMetadata
            // turns them back into null.
            map.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
            json.toString()
        }.getOrNull()
    }

    private fun decodeMetadata(raw: String?): Map<String, Any?>? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // LinkedHashMap keeps entries in the order that keys() yields them.
            val map = LinkedHashMap<String, Any?>()
            val iter = json.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = json.opt(key)
                map[key] = if (value == JSONObject.NULL) null else value
            }
            map
        }.getOrNull()
    }
}
