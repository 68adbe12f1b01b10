/*
 * Checks the headers of a text-to-speech audio response and turns them into a PcmMeta, parses
 * error responses into TtsHttpError, and cuts streamed PCM bytes into whole 16-bit samples. Header
 * checks take a lookup function, so any HTTP client can supply header values by name; a missing or
 * mismatched value makes check or error throw IllegalStateException. Error parsing falls back in
 * stages: JSON fields, then the raw body, then a plain "HTTP <status>" message. alignPcmChunk is
 * meant to be called once per received chunk, passing back the leftover it returned last time.
 */
package com.example.dymestyandroid.data.tts

import com.google.gson.JsonParser

internal object AutoTtsPcmProtocol {
    /**
     * Equals 16 000 samples per second × 1 channel × 2 bytes per 16-bit sample.
     */
    const val BYTES_PER_SECOND = 32_000
    const val EXPECTED_ENCODING = "PCM"
    const val EXPECTED_SAMPLE_RATE = 16_000
    const val EXPECTED_CHANNELS = 1
    const val EXPECTED_BITS = 16
    const val EXPECTED_BYTE_ORDER = "LITTLE_ENDIAN"
    const val CODE_TTS_BUSY = ""
    const val DEFAULT_RETRY_AFTER_SEC = 1L

    data class PcmMeta(
        val sampleRateHz: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val provider: String?,
        val voiceName: String?,
        val moduleCode: String?,
        val requestId: String?,
        val encoding: String = EXPECTED_ENCODING
    )

    data class TtsHttpError(
        val httpStatus: Int,
        val code: String?,
        val message: String,
        val retryAfterSec: Long?
    ) {
        /**
         * A 429 status counts as busy even when the body carries a different code.
         */
        val isBusy: Boolean
            get() = httpStatus == 429 || code == CODE_TTS_BUSY
    }

    /**
     * Accepts only 16 kHz mono 16-bit little-endian PCM; a header that is absent or not a number
     * reads as null and fails its check.
     */
    fun requirePcmHeaders(header: (String) -> String?): PcmMeta {
        val contentType = header("Content-Type").orEmpty()
        // A prefix match, so parameters after the media type are allowed.
        check(contentType.startsWith("application/octet-stream", ignoreCase = true)) {
            "Unexpected Content-Type: $contentType"
        }
        val encoding = header("X-Audio-Encoding")
        // The nullable String.equals is true against a non-null constant only for a matching
        // string, so a missing header fails here.
        check(encoding.equals(EXPECTED_ENCODING, ignoreCase = true)) {
            "Unexpected X-Audio-Encoding: $encoding"
        }
        val sampleRate = header("X-Sample-Rate-Hertz")?.toIntOrNull()
        check(sampleRate == EXPECTED_SAMPLE_RATE) { "Unexpected X-Sample-Rate-Hertz: $sampleRate" }
        val channels = header("X-Audio-Channels")?.toIntOrNull()
        check(channels == EXPECTED_CHANNELS) { "Unexpected X-Audio-Channels: $channels" }
        val bits = header("X-Audio-Bits-Per-Sample")?.toIntOrNull()
        check(bits == EXPECTED_BITS) { "Unexpected X-Audio-Bits-Per-Sample: $bits" }
        val order = header("X-Audio-Byte-Order")
        check(order.equals(EXPECTED_BYTE_ORDER, ignoreCase = true)) {
            "Unexpected X-Audio-Byte-Order: $order"
        }
        return PcmMeta(
            sampleRateHz = sampleRate,
            channels = channels,
            bitsPerSample = bits,
            provider = header("X-Tts-Provider"),
            voiceName = header("X-Voice-Name"),
            moduleCode = header("X-Tts-Module"),
            requestId = header("X-Request-ID")
        )
    }

    /**
     * Chooses the validation by X-Audio-Encoding; a missing header becomes empty and reaches the
     * error branch.
     */
    fun requireAudioHeaders(header: (String) -> String?): PcmMeta {
        val encoding = header("X-Audio-Encoding").orEmpty()
        return when {
            encoding.equals("PCM", ignoreCase = true) -> requirePcmHeaders(header)
            encoding.equals("OPUS", ignoreCase = true) -> {
                val parts = header("Content-Type").orEmpty()
                    .split(*charArrayOf())
                    .map { it.trim() }
                // split always yields at least one element, so first() does not throw on an empty
                // Content-Type.
                check(parts.first().equals("audio/ogg", ignoreCase = true)) {
                    "Unexpected Opus Content-Type"
                }
                val codec = parts.drop(1).firstOrNull {
                    it.substringBefore('=').equals("codecs", ignoreCase = true)
                }
                // A missing codecs parameter is accepted; one that is present must name opus.
                check(
                    codec == null ||
                        codec.substringAfter('=').trim().trim(*charArrayOf()).equals("opus", ignoreCase = true)
                ) { "Unexpected Ogg codec" }
                check(header("X-Audio-Container").equals("OGG", ignoreCase = true)) {
                    "Unexpected Opus container"
                }
                check(header("X-Sample-Rate-Hertz")?.toIntOrNull() == EXPECTED_SAMPLE_RATE) {
                    "Unexpected Opus sample rate"
                }
                check(header("X-Audio-Channels")?.toIntOrNull() == EXPECTED_CHANNELS) {
                    "Unexpected Opus channels"
                }
                // Bit depth is never read from the headers for Opus; the fields are filled from
                // the PCM constants, and only encoding marks the stream as OPUS.
                PcmMeta(
                    sampleRateHz = EXPECTED_SAMPLE_RATE,
                    channels = EXPECTED_CHANNELS,
                    bitsPerSample = EXPECTED_BITS,
                    provider = header("X-Tts-Provider"),
                    voiceName = header("X-Voice-Name"),
                    moduleCode = header("X-Tts-Module"),
                    requestId = header("X-Request-ID"),
                    encoding = "OPUS",
                )
            }
            else -> error("Unsupported audio encoding")
        }
    }

    /**
     * Accepts only a non-negative whole number of seconds: " 5 " gives 5, while "-3", "abc", an
     * HTTP-date or null all give DEFAULT_RETRY_AFTER_SEC.
     */
    fun parseRetryAfterSeconds(raw: String?): Long =
        raw?.trim()?.toLongOrNull()?.takeIf { it >= 0L } ?: DEFAULT_RETRY_AFTER_SEC

    fun parseError(
        httpStatus: Int,
        rawBody: String?,
        retryAfterHeader: String?
    ): TtsHttpError {
        // A 429 always gets a delay. Other statuses get one only when the header is present, and
        // an unparsable header still yields the default.
        val defaultRetry = if (httpStatus == 429) parseRetryAfterSeconds(retryAfterHeader) else {
            retryAfterHeader?.let { parseRetryAfterSeconds(it) }
        }
        if (rawBody.isNullOrBlank()) {
            return TtsHttpError(
                httpStatus,
                if (httpStatus == 429) CODE_TTS_BUSY else null,
                "HTTP $httpStatus",
                defaultRetry
            )
        }
        return try {
            val obj = JsonParser.parseString(rawBody).asJsonObject
            // Non-primitive or blank fields are treated as absent.
            val code = obj.get("code")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            val message = obj.get("message")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
                ?: rawBody
            // A retry value from the header wins. Otherwise only the busy code gets the default
            // delay.
            val retryAfter = defaultRetry ?: if (code == CODE_TTS_BUSY) DEFAULT_RETRY_AFTER_SEC else null
            TtsHttpError(
                httpStatus,
                code ?: if (httpStatus == 429) CODE_TTS_BUSY else null,
                message,
                retryAfter
            )
        } catch (_: Exception) {
            TtsHttpError(
                httpStatus,
                if (httpStatus == 429) CODE_TTS_BUSY else null,
                rawBody,
                defaultRetry
            )
        }
    }

    // Joins the previous leftover with the new chunk and splits off whole 16-bit samples;
    // an odd trailing byte is returned as the next leftover.
    fun alignPcmChunk(tail: ByteArray, chunk: ByteArray): Pair<ByteArray?, ByteArray> {
        // The leftover passes through unchanged, so an odd byte is never lost on an empty read.
        if (chunk.isEmpty()) return null to tail
        val merged = if (tail.isEmpty()) {
            chunk
        } else {
            ByteArray(tail.size + chunk.size).also { buf ->
                tail.copyInto(buf)
                chunk.copyInto(buf, destinationOffset = tail.size)
            }
        }
        // Example: a 1-byte leftover plus a 4-byte chunk makes 5 bytes, so 4 are returned and 1 is
        // kept; a lone odd byte with no leftover gives null and is kept.
        val alignedSize = merged.size - (merged.size % 2)
        val aligned = if (alignedSize > 0) merged.copyOf(alignedSize) else null
        val nextTail = if (alignedSize < merged.size) {
            merged.copyOfRange(alignedSize, merged.size)
        } else {
            ByteArray(0)
        }
        return aligned to nextTail
    }
}
