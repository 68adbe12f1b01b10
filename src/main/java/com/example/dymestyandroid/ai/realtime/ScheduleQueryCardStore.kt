/*
 * Stores schedule-query result cards in private SharedPreferences, one JSON string per trimmed
 * session id. Inside that string, each key is a user-utterance ordinal written as a decimal string
 * and each value is an encoded result. remember reads that string, adds one card and writes it
 * back; cardsForSession decodes it into an ordinal-keyed map; clearSession drops the whole entry.
 * encodeResult writes the field names that decodeResult passes on to parseScheduleQueryParams, so
 * both sides must use the same names.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * [VoiceScheduleQueryResult] 按「用户语音句」序号持久化。
 */
object ScheduleQueryCardStore {

    private const val PREFS = "assistant_schedule_query_cards"

    /**
     * Prepended to the trimmed session id, so session " abc " is stored under "session_abc".
     */
    private const val KEY_PREFIX = "session_"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun cardsForSession(context: Context, sessionId: String): Map<Int, VoiceScheduleQueryResult> {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return emptyMap()
        val raw = prefs(context).getString(KEY_PREFIX + sid, null) ?: return emptyMap()
        // A blank id, a missing entry or unparsable JSON all yield an empty map rather than null
        // or an exception.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = mutableMapOf<Int, VoiceScheduleQueryResult>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Non-integer keys, non-object values and entries the decoder rejects are skipped, so
            // one bad card does not hide the others.
            val ord = k.toIntOrNull() ?: continue
            val obj = root.optJSONObject(k) ?: continue
            decodeResult(obj)?.let { out[ord] = it }
        }
        return out
    }

    fun remember(context: Context, sessionId: String, userOrdinal: Int, result: VoiceScheduleQueryResult) {
        val sid = sessionId.trim()
        if (sid.isEmpty() || userOrdinal < 0) return
        val prefs = prefs(context)
        // A stored string that fails to parse is replaced by an empty object, which discards every
        // earlier card for the session. Storing under an ordinal that already exists overwrites
        // that card.
        val rootRaw = prefs.getString(KEY_PREFIX + sid, "{}")
        val root = runCatching { JSONObject(rootRaw ?: "{}") }.getOrElse { JSONObject() }
        root.put(userOrdinal.toString(), encodeResult(result))
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // following cardsForSession already sees the new card.
        prefs.edit().putString(KEY_PREFIX + sid, root.toString()).apply()
    }

    fun clearSession(context: Context, sessionId: String) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        prefs(context).edit().remove(KEY_PREFIX + sid).apply()
    }

    /**
     * org.json drops a key when it is put with a null value, so null properties are simply absent
     * from the stored object.
     */
    private fun encodeResult(result: VoiceScheduleQueryResult): JSONObject {
        val items = JSONArray()
        result.items.forEach { it ->
            items.put(
                JSONObject()
                    .put("occurrenceId", it.occurrenceId)
                    .put("logicalScheduleId", it.logicalScheduleId)
                    .put("title", it.title)
                    .put("content", it.content)
                    .put("startTime", it.startTime)
                    .put("endTime", it.endTime)
                    .put("timezone", it.timezone)
                    .put("sourceType", it.sourceType),
            )
        }
        return JSONObject()
            .put("items", items)
            .put("timezone", result.timezone)
            .put("rangeLabel", result.rangeLabel)
            .put("startLocal", result.startLocal)
            .put("endLocalExclusive", result.endLocalExclusive)
            .put("returnedItemCount", result.returnedItemCount)
            .put("totalCount", result.totalCount)
            .put("countComplete", result.countComplete)
            .put("hasMore", result.hasMore)
    }

    /** 复用语音查询参数解析，把存储的 JSON 还原为结果。 */
    private fun decodeResult(obj: JSONObject): VoiceScheduleQueryResult? =
        parseScheduleQueryParams(obj.toStringMap())

    /**
     * Each raw value is copied as returned by opt, so "items" stays a JSONArray of JSONObjects for
     * the parser to handle.
     */
    private fun JSONObject.toStringMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val keys = keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = opt(k)
        }
        return map
    }
}
