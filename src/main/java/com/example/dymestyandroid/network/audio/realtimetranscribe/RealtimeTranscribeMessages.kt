/*
 * Builds and parses the JSON text frames of a realtime transcription protocol using org.json. Each
 * builder writes an action name and the caller's messageId at the top level, and puts the
 * per-utterance fields in a nested "data" object. parseServerEvent flattens an incoming frame's
 * top level and "data" object into one ServerEvent. No state is kept between calls, so utterance
 * ids, sequence numbers and sample positions all come from the caller.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import org.json.JSONObject

object RealtimeTranscribeMessages {
    const val ACTION_START = "realtime_transcribe_start"
    const val ACTION_AUDIO = "realtime_transcribe"
    const val ACTION_END = "realtime_transcribe_end"
    const val ACTION_CANCEL = "realtime_transcribe_cancel"
    const val ACTION_HEARTBEAT = "heartbeat"

    const val ACTION_OK = "ok"
    const val ACTION_FAILED = "failed"

    const val EVENT_READY = "ready"
    const val EVENT_PARTIAL = "partial"
    const val EVENT_FINAL = "final"
    const val EVENT_CANCELLED = "cancelled"
    const val EVENT_ERROR = "error"

    const val FORMAT_PCM = "pcm"
    /**
     * These are buildStart's defaults. At 16000 Hz with one channel, a 20 ms chunk holds 320
     * samples.
     */
    const val SAMPLE_RATE = 16_000
    const val CHANNELS = 1

    /**
     * Every field except action is null when its key is absent. The string fields other than text
     * are also null when blank.
     */
    data class ServerEvent(
        val action: String,
        val messageId: String?,
        val sessionId: String?,
        val event: String?,
        val utteranceId: String?,
        val finalFlag: Boolean?,
        val text: String?,
        val detectedLanguage: String?,
        val confidence: Double?,
        val errorCode: String?,
        val message: String?,
    )

    fun buildStart(
        messageId: String,
        utteranceId: String,
        format: String = FORMAT_PCM,
        sampleRate: Int = SAMPLE_RATE,
        channels: Int = CHANNELS,
    ): String {
        return JSONObject().apply {
            put("action", ACTION_START)
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("utteranceId", utteranceId)
                put("format", format)
                put("sampleRate", sampleRate)
                put("channels", channels)
            })
        }.toString()
    }

    /**
     * contentBase64 is written unchanged, so the caller must encode the audio bytes before
     * calling.
     */
    fun buildAudio(
        messageId: String,
        utteranceId: String,
        sequence: Int,
        startSample: Long,
        sampleCount: Int,
        contentBase64: String,
    ): String {
        return JSONObject().apply {
            put("action", ACTION_AUDIO)
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("utteranceId", utteranceId)
                put("sequence", sequence)
                put("startSample", startSample)
                put("sampleCount", sampleCount)
                put("content", contentBase64)
            })
        }.toString()
    }

    fun buildEnd(
        messageId: String,
        utteranceId: String,
        endSample: Long,
    ): String {
        return JSONObject().apply {
            put("action", ACTION_END)
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("utteranceId", utteranceId)
                put("endSample", endSample)
            })
        }.toString()
    }

    fun buildCancel(
        messageId: String,
        utteranceId: String,
    ): String {
        return JSONObject().apply {
            put("action", ACTION_CANCEL)
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("utteranceId", utteranceId)
            })
        }.toString()
    }

    /**
     * With a null or blank messageId, the frame is only {"action":"heartbeat"}.
     */
    fun buildHeartbeat(messageId: String? = null): String {
        return JSONObject().apply {
            put("action", ACTION_HEARTBEAT)
            if (!messageId.isNullOrBlank()) {
                put("messageId", messageId)
            }
        }.toString()
    }

    // Returns null when raw is not a JSON object or carries no non-blank action.
    fun parseServerEvent(raw: String): ServerEvent? {
        // runCatching turns the JSONException thrown for malformed text into a null result instead
        // of an exception.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // optString returns an empty string for a missing key, so takeIf rejects both missing and
        // blank actions.
        val action = root.optString("action").takeIf { it.isNotBlank() } ?: return null
        val data = root.optJSONObject("data")
        // sessionId falls back to a top-level receiverId. message prefers data.message and then
        // falls back to a top-level message.
        return ServerEvent(
            action = action,
            messageId = root.optString("messageId").takeIf { it.isNotBlank() },
            sessionId = root.optString("sessionId").takeIf { it.isNotBlank() }
                ?: root.optString("receiverId").takeIf { it.isNotBlank() },
            event = data?.optString("event")?.takeIf { it.isNotBlank() },
            utteranceId = data?.optString("utteranceId")?.takeIf { it.isNotBlank() },
            finalFlag = if (data?.has("final") == true && !data.isNull("final")) {
                // The has/isNull guard leaves finalFlag null when the key is missing or JSON null,
                // instead of optBoolean's default of false.
                data.optBoolean("final")
            } else {
                null
            },
            text = if (data?.has("text") == true && !data.isNull("text")) {
                // Unlike the other string fields, text keeps an empty string. An empty partial
                // result therefore stays distinct from a frame with no text at all.
                data.optString("text")
            } else {
                null
            },
            detectedLanguage = data?.optString("detectedLanguage")?.takeIf { it.isNotBlank() },
            confidence = if (data?.has("confidence") == true && !data.isNull("confidence")) {
                // If the value is present but not numeric, optDouble yields NaN, so confidence can
                // be NaN rather than null.
                data.optDouble("confidence")
            } else {
                null
            },
            errorCode = data?.optString("errorCode")?.takeIf { it.isNotBlank() },
            message = data?.optString("message")?.takeIf { it.isNotBlank() }
                ?: root.optString("message").takeIf { it.isNotBlank() },
        )
    }
}
