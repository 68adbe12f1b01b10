/*
 * Keeps finished schedule-creation drafts per session in private SharedPreferences. Each session's
 * entry is one JSON object mapping user ordinal strings to drafts serialized by
 * encodeScheduleCreateDraft. remember merges one draft into it, cardsForSession decodes it back
 * into a map, and clearSession deletes it; all three trim the session id and ignore blank ones.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object ScheduleCreateCardStore {
    private const val PREFS = "assistant_schedule_create_cards"
    private const val KEY_PREFIX = "session_"

    fun remember(
        context: Context,
        sessionId: String,
        userOrdinal: Int,
        draft: VoiceScheduleCreateDraft,
    ) {
        val safeSessionId = sessionId.trim()
        if (safeSessionId.isEmpty()) return
        if (userOrdinal < 0) return
        // Only ADDED or FAILED drafts are stored; any other status is dropped silently.
        if (draft.status != VoiceScheduleCreateStatus.ADDED && draft.status != VoiceScheduleCreateStatus.FAILED) return
        val prefs = prefs(context)
        // If the stored JSON can't be parsed, this falls back to an empty object, so the rewrite
        // discards earlier cards for that session.
        val root = runCatching { JSONObject(prefs.getString(KEY_PREFIX + safeSessionId, "{}") ?: "{}") }
            .getOrDefault(JSONObject())
        // A later draft for the same ordinal overwrites the earlier one.
        root.put(userOrdinal.toString(), JSONObject(encodeScheduleCreateDraft(draft)))
        prefs.edit().putString(KEY_PREFIX + safeSessionId, root.toString()).apply()
    }

    fun cardsForSession(
        context: Context,
        sessionId: String,
    ): Map<Int, VoiceScheduleCreateDraft> {
        val safeSessionId = sessionId.trim()
        if (safeSessionId.isEmpty()) return emptyMap()
        val raw = prefs(context).getString(KEY_PREFIX + safeSessionId, null) ?: return emptyMap()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val cards = mutableMapOf<Int, VoiceScheduleCreateDraft>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Non-integer keys, non-object values and undecodable drafts are skipped instead of
            // failing the whole read.
            val ordinal = key.toIntOrNull() ?: continue
            val item = root.optJSONObject(key) ?: continue
            val draft = decodeScheduleCreateDraft(item.toString()) ?: continue
            cards[ordinal] = draft
        }
        return cards
    }

    fun clearSession(
        context: Context,
        sessionId: String,
    ) {
        val safeSessionId = sessionId.trim()
        if (safeSessionId.isEmpty()) return
        prefs(context).edit().remove(KEY_PREFIX + safeSessionId).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
