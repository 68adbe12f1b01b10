/*
 * Builds and parses the JSON control messages of an audio uplink protocol. Negotiate, format, ack
 * and end messages share one envelope of messageId, action and data, with audio fields nested
 * under data.audio and stamped with PROTOCOL_VERSION; each builder returns the serialized string.
 * The heartbeat differs: it carries a top-level timestamp and adds a data.session block only when
 * a sequence is given. parseAudioStatus reads the incoming direction, lifting data.audio fields
 * into AudioStatus through private readers that turn missing, null, blank or wrongly typed values
 * into null.
 */
package com.example.dymestyandroid.network.audio

import org.json.JSONObject

/**
 * JSON 控制报文构建。
 */
object AudioUplinkMessages {

    /**
     * Written as protocolVersion into every data.audio object built here; parseAudioStatus reads
     * the incoming value but does not compare it to this one.
     */
    const val PROTOCOL_VERSION = 2

    /**
     * ACTION_MULTI is the only action that makes negotiate and format messages carry streamIndex.
     */
    const val ACTION_MULTI = "multi_translate"
    const val ACTION_MULTI_END = "multi_translate_end"
    const val ACTION_SINGLE = "single_translate"
    const val ACTION_SINGLE_END = "single_translate_end"
    const val ACTION_HEARTBEAT = "heartbeat"

    const val EVENT_NEGOTIATE = "negotiate"
    const val EVENT_NEGOTIATED = "negotiated"
    const val EVENT_FRAME = "frame"
    const val EVENT_FORMAT = "format"
    /**
     * Transport values for the negotiate message; buildNegotiate defaults to binary.
     */
    const val TRANSPORT_BASE64 = "base64"
    const val TRANSPORT_BINARY = "binary"
    const val EVENT_ACK = "ack"
    const val EVENT_CONFIGURED = "configured"
    const val EVENT_SEGMENT_END = "segment_end"

    const val EVENT_ERROR = "error"
    const val EVENT_SEGMENT_ENDED = "segment_ended"
    const val EVENT_FINISHED = "finished"

    fun buildNegotiate(
        messageId: String,
        businessAction: String,
        lang: String,
        sourceLang: String,
        targetLang: String,
        streamIndex: Int,
        transport: String = TRANSPORT_BINARY,
    ): String {
        val audio = JSONObject().apply {
            put("protocolVersion", PROTOCOL_VERSION)
            put("event", EVENT_NEGOTIATE)
            put("transport", transport)
        }
        val data = JSONObject().apply {
            put("lang", lang)
            put("sourceLang", sourceLang)
            put("targetLang", targetLang)
            // For example, single_translate with streamIndex 3 leaves the streamIndex key out
            // entirely.
            if (businessAction == ACTION_MULTI) {
                put("streamIndex", streamIndex)
            }
            put("audio", audio)
        }
        return JSONObject().apply {
            put("messageId", messageId)
            put("action", businessAction)
            put("data", data)
        }.toString()
    }

    /**
     * Defaults describe 16000 Hz mono audio in 320-sample frames, which is 320 / 16000 = 0.02 s,
     * or 20 ms, per frame.
     */
    fun buildFormat(
        messageId: String,
        businessAction: String,
        streamIndex: Int,
        codec: AudioUplinkCodec,
        codecEpoch: Int,
        startSample: Long,
        endSample: Long,
        preSkipSamples: Int,
        sampleRate: Int = 16000,
        channels: Int = 1,
        frameSamples: Int = 320,
    ): String {
        val audio = JSONObject().apply {
            put("protocolVersion", PROTOCOL_VERSION)
            put("event", EVENT_FORMAT)
            // The codec's name is sent lowercased.
            put("codec", codec.name.lowercase())
            put("codecEpoch", codecEpoch)
            put("sampleRate", sampleRate)
            put("channels", channels)
            put("frameSamples", frameSamples)
            put("preSkipSamples", preSkipSamples)
            put("startSample", startSample)
            put("endSample", endSample)
        }
        val data = JSONObject().apply {
            if (businessAction == ACTION_MULTI) {
                put("streamIndex", streamIndex)
            }
            put("audio", audio)
        }
        return JSONObject().apply {
            put("messageId", messageId)
            put("action", businessAction)
            put("data", data)
        }.toString()
    }

    /**
     * Unlike negotiate and format, the ack always includes streamIndex, whatever the action.
     */
    fun buildAck(messageId: String, businessAction: String, streamIndex: Int): String {
        val data = JSONObject().apply {
            put("streamIndex", streamIndex)
            put(
                "audio",
                JSONObject().apply {
                    put("protocolVersion", PROTOCOL_VERSION)
                    put("event", EVENT_ACK)
                },
            )
        }
        return JSONObject().apply {
            put("messageId", messageId)
            put("action", businessAction)
            put("data", data)
        }.toString()
    }

    /**
     * Chooses whether to send streamIndex from the isMulti flag rather than from the action
     * string, so callers must keep the two consistent; the audio object here carries no event
     * field.
     */
    fun buildEnd(messageId: String, endAction: String, streamIndex: Int, endSample: Long, isMulti: Boolean): String {
        val audio = JSONObject().apply {
            put("protocolVersion", PROTOCOL_VERSION)
            put("endSample", endSample)
        }
        val data = JSONObject().apply {
            if (isMulti) {
                put("streamIndex", streamIndex)
            }
            put("audio", audio)
        }
        return JSONObject().apply {
            put("messageId", messageId)
            put("action", endAction)
            put("data", data)
        }.toString()
    }

    fun buildHeartbeat(messageId: String, lastAppliedEventSeq: Long? = null): String {
        return JSONObject().apply {
            put("messageId", messageId)
            put("action", ACTION_HEARTBEAT)
            // Sender's wall-clock time in milliseconds, taken when the message is built.
            put("timestamp", System.currentTimeMillis())
            // Without a sequence the heartbeat has no data key at all.
            if (lastAppliedEventSeq != null) {
                put(
                    "data",
                    JSONObject().apply {
                        put(
                            "session",
                            JSONObject().apply {
                                put("version", 1)
                                put("lastAppliedEventSeq", lastAppliedEventSeq)
                            },
                        )
                    },
                )
            }
        }.toString()
    }

    /**
     * Every field is nullable because each one is read leniently: null means the key was absent,
     * JSON null, blank or of an unusable type.
     */
    data class AudioStatus(
        val protocolVersion: Int?,
        val event: String?,
        val transport: String?,
        val businessAction: String?,
        val streamIndex: Int?,
        val codecEpoch: Int?,
        val codec: String?,
        val receivedSequence: Long?,
        val inputThroughSample: Long?,
        val decodedThroughSample: Long?,
        val dispatchedThroughSample: Long?,
        val finished: Boolean?,
        val errorCode: String?,
    )

    /** Returns null when the message is not valid JSON or has no data.audio object. */
    fun parseAudioStatus(raw: String): Pair<String?, AudioStatus>? {
        return try {
            val root = JSONObject(raw)
            val messageId = root.optStringOrNull("messageId")
            // A missing data or data.audio object rejects the whole message, while a missing
            // messageId still yields a pair whose first value is null.
            val data = root.optJSONObject("data") ?: return null
            val audio = data.optJSONObject("audio") ?: return null
            messageId to AudioStatus(
                protocolVersion = audio.optIntOrNull("protocolVersion"),
                event = audio.optStringOrNull("event"),
                transport = audio.optStringOrNull("transport"),
                businessAction = audio.optStringOrNull("businessAction"),
                streamIndex = audio.optIntOrNull("streamIndex"),
                codecEpoch = audio.optIntOrNull("codecEpoch"),
                codec = audio.optStringOrNull("codec"),
                receivedSequence = audio.optLongOrNull("receivedSequence"),
                inputThroughSample = audio.optLongOrNull("inputThroughSample"),
                decodedThroughSample = audio.optLongOrNull("decodedThroughSample"),
                dispatchedThroughSample = audio.optLongOrNull("dispatchedThroughSample"),
                finished = if (audio.has("finished") && !audio.isNull("finished")) {
                    // optBoolean also accepts the strings "true" and "false"; any other value
                    // reads as false.
                    audio.optBoolean("finished")
                } else {
                    null
                },
                errorCode = audio.optStringOrNull("errorCode"),
            )
        } catch (_: Exception) {
            // Any exception, such as malformed JSON, becomes a null result.
            null
        }
    }

    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        // optString turns non-string values into text, so the number 5 becomes "5"; empty and
        // whitespace-only strings become null.
        val v = optString(key, "")
        return v.ifBlank { null }
    }

    private fun JSONObject.optIntOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // JSON numbers are truncated toward zero, so 2.9 gives 2; a numeric string like "7"
        // parses, but "7.5" gives null.
        return when (val o = get(key)) {
            is Number -> o.toInt()
            is String -> o.toIntOrNull()
            else -> null
        }
    }

    private fun JSONObject.optLongOrNull(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        // Same rules as optIntOrNull, but a Long keeps large sample counts and sequence numbers
        // without narrowing.
        return when (val o = get(key)) {
            is Number -> o.toLong()
            is String -> o.toLongOrNull()
            else -> null
        }
    }
}
