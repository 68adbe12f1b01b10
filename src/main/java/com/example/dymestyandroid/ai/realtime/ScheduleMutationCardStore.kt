/*
 * Keeps one JSON object per trimmed session id in a private preferences file. Its keys are
 * user-turn ordinals and its values are drafts encoded with encodeScheduleMutationDraft. remember
 * reads the session object, sets the entry for one ordinal and writes the object back.
 * cardsForSession decodes the entries back into drafts, and clearSession deletes the whole session
 * entry.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists the most-recent schedule-mutation card result per user-turn ordinal, grouped by session.
 * Only UPDATED / REMOVED results are stored; drafts in any other status are skipped.
 */
object ScheduleMutationCardStore {

    private const val PREFS = "assistant_schedule_mutation_cards"
    private const val KEY_PREFIX = "session_"

    fun remember(
        context: Context,
        sessionId: String,
        userOrdinal: Int,
        draft: ScheduleMutationDraft,
    ) {
        val trimmedSession = sessionId.trim()
        // Blank session ids and negative ordinals are ignored; a session id of "  abc " is stored
        // under the key session_abc.
        if (trimmedSession.isEmpty() || userOrdinal < 0) return
        if (draft.status != ScheduleMutationStatus.UPDATED && draft.status != ScheduleMutationStatus.REMOVED) {
            return
        }
        val prefs = prefs(context)
        // A missing entry reads as "{}". Stored text that cannot be parsed falls back to an empty
        // object, so the cards it held are replaced by this one.
        val root = runCatching { JSONObject(prefs.getString("$KEY_PREFIX$trimmedSession", "{}") ?: "{}") }
            .getOrNull() ?: JSONObject()
        // Storing at an ordinal that already has a card replaces that card.
        root.put(userOrdinal.toString(), JSONObject(encodeScheduleMutationDraft(draft)))
        prefs.edit().putString("$KEY_PREFIX$trimmedSession", root.toString()).apply()
    }

    fun cardsForSession(
        context: Context,
        sessionId: String,
    ): Map<Int, ScheduleMutationDraft> {
        val trimmedSession = sessionId.trim()
        if (trimmedSession.isEmpty()) return emptyMap()
        val raw = prefs(context).getString("$KEY_PREFIX$trimmedSession", null) ?: return emptyMap()
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val result = LinkedHashMap<Int, ScheduleMutationDraft>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // An entry is skipped if its key is not an integer, its value is not an object, or it
            // fails to decode; the rest of the read still succeeds.
            val ordinal = key.toIntOrNull() ?: continue
            val encoded = root.optJSONObject(key) ?: continue
            val draft = decodeScheduleMutationDraft(encoded.toString()) ?: continue
            result[ordinal] = draft
        }
        return result
    }

    fun clearSession(
        context: Context,
        sessionId: String,
    ) {
        val trimmedSession = sessionId.trim()
        if (trimmedSession.isEmpty()) return
        prefs(context).edit().remove("$KEY_PREFIX$trimmedSession").apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
