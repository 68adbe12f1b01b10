/*
 * Keeps chat message ids in a private SharedPreferences file so that a message seen again can be
 * matched to its stored id. remember writes one entry, rememberAll writes a batch through one
 * editor, and lookup reads them back. All three build keys through cacheKey and lastAssistantKey,
 * so changing the key format leaves earlier ids unreachable. Assistant messages also update a
 * per-session last-assistant slot, which lookup falls back to when the content no longer matches.
 */
package com.example.dymestyandroid.storage

import android.content.Context

/**
 * Guarda os ids das mensagens do chat da IA, indexados por sessão, papel e conteúdo,
 * e o último id de resposta da IA por sessão.
 */
object AiChatMessageIdCache {

    private const val PREFS = "ai_chat_message_ids"

    data class Entry(
        val sessionId: String,
        val role: String,
        val content: String,
        val messageId: Long,
    )

    fun remember(ctx: Context, sessionId: String, role: String, content: String, messageId: Long) {
        /**
         * Blank sessions and non-positive ids are skipped, because lookup reads with a -1 default
         * and treats any value of 0 or less as absent.
         */
        if (sessionId.isBlank() || messageId <= 0L) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(cacheKey(sessionId, role, content), messageId)
            .apply()
        if (role.equals("assistant", ignoreCase = true)) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(lastAssistantKey(sessionId), messageId)
                .apply()
        }
    }

    fun rememberAll(ctx: Context, entries: List<Entry>) {
        if (entries.isEmpty()) return
        val editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        var lastSessionId: String? = null
        var lastAssistantId: Long? = null
        for (e in entries) {
            // Invalid entries are skipped without affecting the others.
            if (e.sessionId.isBlank() || e.messageId <= 0L) continue
            editor.putLong(cacheKey(e.sessionId, e.role, e.content), e.messageId)
            // Only the last valid assistant entry in list order sets the fallback slot, and only
            // for its own session, so other sessions in a mixed batch keep their earlier slot.
            if (e.role.equals("assistant", ignoreCase = true)) {
                lastSessionId = e.sessionId
                lastAssistantId = e.messageId
            }
        }
        if (lastSessionId != null && lastAssistantId != null) {
            editor.putLong(lastAssistantKey(lastSessionId), lastAssistantId)
        }
        editor.apply()
    }

    /**
     * Procura primeiro pelo hash exato; se role=assistant e não houver match, usa o último id da sessão.
     */
    fun lookup(ctx: Context, sessionId: String, role: String, content: String): Long? {
        if (sessionId.isBlank()) return null
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getLong(cacheKey(sessionId, role, content), -1L)
        if (id > 0L) return id
        // The fallback slot is read only for the assistant role, compared without regard to case;
        // user messages with no exact match return null.
        if (role.equals("assistant", ignoreCase = true)) {
            val fallback = prefs.getLong(lastAssistantKey(sessionId), -1L)
            if (fallback > 0L) return fallback
        }
        return null
    }

    private fun cacheKey(sessionId: String, role: String, content: String): String {
        val sid = sessionId.trim()
        // Content is trimmed and cut to 512 chars before hashing, so two messages with the same
        // first 512 chars, or with colliding String.hashCode values, share a key and the later
        // write wins.
        val c = content.trim().take(512)
        // The role is lowercased and the session is trimmed so that "Assistant" and "assistant",
        // or " s1" and "s1", map to the same key.
        val r = role.lowercase()
        return "$sid|$r|${c.hashCode()}"
    }

    private fun lastAssistantKey(sessionId: String): String = "last_assistant|${sessionId.trim()}"
}
