/*
 * Builds the JSON text messages that open, resume, replay and keep alive a translation session,
 * and parses incoming messages into SessionStatus values. Open, resume and replay wrap their
 * session object in a shared envelope that carries messageId, action and data.session. The
 * heartbeat builds its own envelope instead. Every builder stamps SESSION_VERSION into the session
 * object. On the way in, parseSession and parseEventSeq locate data.session, and
 * parseSessionObject maps its fields through lenient helpers that turn missing, null, blank or
 * non-numeric values into null.
 */
package com.example.dymestyandroid.network.audio.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so its builders and parsers do not depend on call order.
 */
object TranslationSessionMessages {
    /**
     * Written into every outgoing session object, including the heartbeat's.
     */
    const val SESSION_VERSION = 1

    /**
     * These are plain strings rather than an enum, so SessionStatus.state keeps whatever text
     * arrives, even values outside this set.
     */
    const val STATE_ACTIVE = "ACTIVE"
    const val STATE_RESUMING = "RESUMING"
    const val STATE_DETACHED = "DETACHED"
    const val STATE_ENDING = "ENDING"
    const val STATE_ENDED = "ENDED"
    const val STATE_EXPIRED = "EXPIRED"

    /**
     * Only open, resume and replay are written by the builders below; parsing stores the incoming
     * event as raw text without checking it against these values.
     */
    const val EVENT_OPEN = "open"
    const val EVENT_OPENED = "opened"
    const val EVENT_RESUME = "resume"
    const val EVENT_RESUMED = "resumed"
    const val EVENT_REPLAY = "replay"
    const val EVENT_REPLAY_COMPLETE = "replay_complete"
    const val EVENT_ENDED = "ended"
    const val EVENT_ERROR = "error"
    const val EVENT_PONG = "pong"

    /**
     * Every field except streams is nullable because parseSessionObject yields null for absent,
     * JSON-null, blank or unparsable values; streams is an empty list, not null, when the array is
     * missing.
     */
    data class SessionStatus(
        val version: Int?,
        val event: String?,
        val translationSessionId: String?,
        val connectionEpoch: Long?,
        val state: String?,
        val resumeToken: String?,
        val resumeGraceMs: Long?,
        val maxBufferedAudioMs: Long?,
        val historyId: String?,
        val lastEventSeq: Long?,
        val replayThroughEventSeq: Long?,
        val throughEventSeq: Long?,
        val transport: String?,
        val streams: List<StreamSnapshot>,
        val reason: String?,
        val errorCode: String?,
        val eventSeq: Long?
    )

    /**
     * When fields are absent, receivedSequence falls back to -1 and finished and failed fall back
     * to false; pendingFormat is kept as the raw JSONObject without being interpreted.
     */
    data class StreamSnapshot(
        val streamIndex: Int,
        val codec: String? = null,
        val codecEpoch: Int? = null,
        val formatState: String? = null,
        val preSkipSamples: Int? = null,
        val lang: String? = null,
        val sourceLang: String? = null,
        val targetLang: String? = null,
        val receivedSequence: Long = -1L,
        val inputThroughSample: Long? = null,
        val decodedThroughSample: Long? = null,
        val dispatchedThroughSample: Long? = null,
        val finished: Boolean = false,
        val failed: Boolean = false,
        val pendingFormat: JSONObject? = null
    )

    /**
     * Produces for example
     * {"messageId":"m1","action":"a","data":{"session":{"version":1,"event":"open","startRequestId":"r1"}}}.
     */
    fun buildOpen(messageId: String, businessAction: String, startRequestId: String): String =
        JSONObject().apply {
            put("version", SESSION_VERSION)
            put("event", EVENT_OPEN)
            put("startRequestId", startRequestId)
        }.let { envelope(messageId, businessAction, it) }

    /**
     * Carries the session id, its resume token and the last event sequence the caller applied, all
     * inside the same envelope as buildOpen.
     */
    fun buildResume(
        messageId: String,
        businessAction: String,
        translationSessionId: String,
        resumeToken: String,
        lastAppliedEventSeq: Long
    ): String = JSONObject().apply {
        put("version", SESSION_VERSION)
        put("event", EVENT_RESUME)
        put("translationSessionId", translationSessionId)
        put("resumeToken", resumeToken)
        put("lastAppliedEventSeq", lastAppliedEventSeq)
    }.let { envelope(messageId, businessAction, it) }

    /**
     * The replay request carries only the sequence after which events are wanted, with no session
     * id or token.
     */
    fun buildReplay(messageId: String, businessAction: String, afterEventSeq: Long): String =
        JSONObject().apply {
            put("version", SESSION_VERSION)
            put("event", EVENT_REPLAY)
            put("afterEventSeq", afterEventSeq)
        }.let { envelope(messageId, businessAction, it) }

    /**
     * Does not use envelope: the action is fixed to "heartbeat", a millisecond timestamp is added,
     * and the session object has no event field.
     */
    fun buildHeartbeatSession(messageId: String, lastAppliedEventSeq: Long): String =
        JSONObject().apply {
            put("messageId", messageId)
            put("action", "heartbeat")
            put("timestamp", System.currentTimeMillis())
            put("data", JSONObject().apply {
                put("session", JSONObject().apply {
                    put("version", SESSION_VERSION)
                    put("lastAppliedEventSeq", lastAppliedEventSeq)
                })
            })
        }.toString()

    /**
     * Returns null for malformed JSON or when data or data.session is missing; a missing or blank
     * messageId still yields a pair whose first value is null.
     */
    fun parseSession(raw: String): Pair<String?, SessionStatus>? = try {
        val json = JSONObject(raw)
        val messageId = json.optStringOrNull("messageId")
        val data = json.optJSONObject("data") ?: return null
        val session = data.optJSONObject("session") ?: return null
        messageId to parseSessionObject(session)
    } catch (_: Exception) {
        null
    }

    /**
     * Reads only data.session.eventSeq and skips stream parsing; it returns null on malformed
     * JSON, on a missing path or when the value is not numeric.
     */
    fun parseEventSeq(raw: String): Long? = try {
        JSONObject(raw).optJSONObject("data")?.optJSONObject("session")?.optLongOrNull("eventSeq")
    } catch (_: Exception) {
        null
    }

    /**
     * Assumes a JSONObject that has already been parsed and does no envelope checks; an empty
     * object gives all-null fields and no streams.
     */
    fun parseSessionObject(session: JSONObject): SessionStatus {
        val streamsJson = session.optJSONArray("streams")
        val streams = buildList {
            if (streamsJson != null) {
                for (index in 0 until streamsJson.length()) {
                    // Non-object entries are skipped but still use up an array position, so in [5,
                    // {}] the object gets fallback streamIndex 2.
                    val stream = streamsJson.optJSONObject(index) ?: continue
                    add(
                        StreamSnapshot(
                            // Falls back to a one-based position when the index is missing
                            streamIndex = stream.optInt("streamIndex", index + 1),
                            codec = stream.optStringOrNull("codec"),
                            codecEpoch = stream.optIntOrNull("codecEpoch"),
                            formatState = stream.optStringOrNull("formatState"),
                            preSkipSamples = stream.optIntOrNull("preSkipSamples"),
                            lang = stream.optStringOrNull("lang"),
                            sourceLang = stream.optStringOrNull("sourceLang"),
                            targetLang = stream.optStringOrNull("targetLang"),
                            receivedSequence = stream.optLongOrNull("receivedSequence") ?: -1L,
                            inputThroughSample = stream.optLongOrNull("inputThroughSample"),
                            decodedThroughSample = stream.optLongOrNull("decodedThroughSample"),
                            dispatchedThroughSample = stream.optLongOrNull("dispatchedThroughSample"),
                            finished = stream.optBoolean("finished", false),
                            failed = stream.optBoolean("failed", false),
                            pendingFormat = stream.optJSONObject("pendingFormat")
                        )
                    )
                }
            }
        }

        // Top-level fields go through the same lenient helpers, so a wrong type becomes null
        // instead of throwing.
        return SessionStatus(
            version = session.optIntOrNull("version"),
            event = session.optStringOrNull("event"),
            translationSessionId = session.optStringOrNull("translationSessionId"),
            connectionEpoch = session.optLongOrNull("connectionEpoch"),
            state = session.optStringOrNull("state"),
            resumeToken = session.optStringOrNull("resumeToken"),
            resumeGraceMs = session.optLongOrNull("resumeGraceMs"),
            maxBufferedAudioMs = session.optLongOrNull("maxBufferedAudioMs"),
            historyId = session.optStringOrNull("historyId"),
            lastEventSeq = session.optLongOrNull("lastEventSeq"),
            replayThroughEventSeq = session.optLongOrNull("replayThroughEventSeq"),
            throughEventSeq = session.optLongOrNull("throughEventSeq"),
            transport = session.optStringOrNull("transport"),
            streams = streams,
            reason = session.optStringOrNull("reason"),
            errorCode = session.optStringOrNull("errorCode"),
            eventSeq = session.optLongOrNull("eventSeq")
        )
    }

    /**
     * Unlike the heartbeat, the envelope has no timestamp; the caller's session object is nested
     * under data.session unchanged.
     */
    private fun envelope(messageId: String, businessAction: String, session: JSONObject): String =
        JSONObject().apply {
            put("messageId", messageId)
            put("action", businessAction)
            put("data", JSONObject().put("session", session))
        }.toString()

    // Blank strings are treated as absent
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key, "").ifBlank { null }

    /**
     * Numbers are truncated, so 2.9 becomes 2, numeric strings such as "7" parse to 7, and "7.5"
     * or a boolean gives null.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (!has(key) || isNull(key)) null else when (val value = get(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

    /**
     * Same rules as optIntOrNull with Long; "12" gives 12 and "1e3" gives null because
     * toLongOrNull accepts only plain integers.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (!has(key) || isNull(key)) null else when (val value = get(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
}
