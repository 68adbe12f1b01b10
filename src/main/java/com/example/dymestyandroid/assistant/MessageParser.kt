/*
 * Turns one raw realtime event JSON into role-tagged text, so agent replies and user transcripts
 * reach callers in the same shape.
 */
package com.example.dymestyandroid.assistant

import org.json.JSONObject

/**
 * 顶层解析器：从原始 JSON 字符串解出 [Parsed]，无法解析或类型不匹配时返回 null。
 */
internal object MessageParser {
    data class Parsed(val role: Role, val text: String)

    fun parseFromType(rawJson: String): Parsed? {
        /**
         * Malformed JSON is caught here instead of thrown, so bad input yields null.
         */
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        /**
         * A missing type defaults to an empty string and falls to else. Example: a user_transcript
         * event whose user_transcription_event has user_transcript "hi" yields Parsed(User, "hi"),
         * while missing or blank text yields null.
         */
        return when (root.optString("type", "")) {
            "agent_response" -> root.optJSONObject("agent_response_event")
                ?.optString("agent_response")
                ?.takeIf { it.isNotBlank() }
                ?.let { Parsed(Role.Ai, it) }

            "user_transcript" -> root.optJSONObject("user_transcription_event")
                ?.optString("user_transcript")
                ?.takeIf { it.isNotBlank() }
                ?.let { Parsed(Role.User, it) }

            else -> null
        }
    }
}
