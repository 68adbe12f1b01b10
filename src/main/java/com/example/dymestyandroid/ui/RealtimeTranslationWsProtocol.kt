/*
 * Turns the client's start, audio, heartbeat and end messages into binary frames, and turns the
 * server's transcript, translation-update and failed frames back into BinaryWsFrame values. Every
 * frame is a 5-byte header (type byte, then big-endian 32-bit payload length) followed by the
 * payload. Strings inside payloads are a 2-byte big-endian byte count followed by UTF-8 bytes.
 * Encoders build the payload in an okio Buffer and wrap it with encodeFrame. Decoders validate the
 * header in parseFrame, then step an offset through the payload string by string and return null
 * on any malformed input instead of throwing.
 */
package com.example.dymestyandroid.ui

import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 同傳 WebSocket 二進位協議
 *
 * 報頭：u8 幀類型 + u32 載荷長度（big-endian）
 */
object RealtimeTranslationWsProtocol {
    const val FRAME_TYPE_START = 1
    const val FRAME_TYPE_AUDIO = 2
    const val FRAME_TYPE_HEARTBEAT = 3
    const val FRAME_TYPE_END = 4

    const val FRAME_TYPE_TRANSCRIPT = 17
    const val FRAME_TYPE_FAILED = 18
    const val FRAME_TYPE_TRANSLATION_UPDATE = 19

    private const val HEADER_SIZE = 5
    private const val MAX_U16_STRING_BYTES = 65535

    /**
     * Both ASCII and full-width forms are listed, so either style of sentence ending is stripped.
     */
    private val trailingPunctuation = charArrayOf(
        '。', '.', '！', '!', '？', '?', '…', '，', ',', '、', ';', '；', ':', '：',
    )

    // ---------- 匹配工具 ----------

    fun normalizeForMatch(text: String): String {
        var s = text.trim()
        // Strips one character per pass until neither punctuation nor whitespace ends the string,
        // e.g. "你好！。 " becomes "你好".
        while (s.isNotEmpty() && (s.last() in trailingPunctuation || s.last().isWhitespace())) {
            s = s.dropLast(1)
        }
        return s.trim()
    }

    /** 歸一化後相等，或短串是長串前綴且短串長度 ≥ 2 */
    fun isSimilarTranscript(a: String, b: String): Boolean {
        val na = normalizeForMatch(a)
        val nb = normalizeForMatch(b)
        if (na.isEmpty() || nb.isEmpty()) return false
        if (na == nb) return true
        // On equal lengths na counts as the shorter. Example: "hello." and "hello world" normalize
        // to "hello" and "hello world", a prefix match, so true; "a" and "ab" give false because
        // the shorter is only one character.
        val shorter = if (na.length <= nb.length) na else nb
        val longer = if (na.length <= nb.length) nb else na
        return shorter.length >= 2 && longer.startsWith(shorter)
    }

    fun buildSegmentKey(streamIndex: Int?, segmentId: String?): String? {
        if (segmentId.isNullOrBlank()) return null
        // A null stream index is written as 0, so (null, "s1") and (0, "s1") both give "0:s1".
        return "${streamIndex ?: 0}:$segmentId"
    }

    fun parseStreamIndexFromData(data: JSONObject): Int? {
        // Numbers are truncated by toInt, e.g. 2.7 gives 2; the string "3" gives 3; a non-numeric
        // string gives null.
        if (!data.has("streamIndex") || data.isNull("streamIndex")) return null
        val v = data.get("streamIndex")
        return when (v) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }

    // ---------- 幀編碼 ----------

    fun encodeFrame(frameType: Int, payload: ByteArray = ByteArray(0)): ByteString {
        val out = ByteArray(HEADER_SIZE + payload.size)
        // Only the low 8 bits of frameType are written, so 257 would go out as 1.
        out[0] = (frameType and 0xFF).toByte()
        // Bytes 1 to 4 hold the payload length, e.g. a 3-byte payload gives 00 00 00 03.
        writeInt32Be(out, 1, payload.size)
        if (payload.isNotEmpty()) {
            System.arraycopy(payload, 0, out, HEADER_SIZE, payload.size)
        }
        return out.toByteString()
    }

    fun encodeStartFrame(sourceLang: String, targetLang: String): ByteString {
        val buf = Buffer()
        writeU16PrefixedUtf8(buf, sourceLang)
        writeU16PrefixedUtf8(buf, targetLang)
        // The payload is the source language followed by the target language; "en" is written as
        // 00 02 65 6E.
        return encodeFrame(FRAME_TYPE_START, buf.readByteArray())
    }

    fun encodeAudioFrame(pcm: ByteArray): ByteString = encodeFrame(FRAME_TYPE_AUDIO, pcm)

    fun encodeHeartbeatFrame(): ByteString = encodeFrame(FRAME_TYPE_HEARTBEAT)

    fun encodeEndFrame(): ByteString = encodeFrame(FRAME_TYPE_END)

    // ---------- 反序列化 ----------

    sealed class BinaryWsFrame {
        data class Transcript(
            val isFinal: Boolean,
            val text: String,
            val translatedText: String,
        ) : BinaryWsFrame()

        data class TranslationUpdate(
            val segmentId: String,
            val translatedText: String,
            val streamIndex: Int?,
        ) : BinaryWsFrame()

        data class Failed(val error: String) : BinaryWsFrame()
    }

    fun parseFrame(bytes: ByteString): BinaryWsFrame? {
        if (bytes.size < HEADER_SIZE) return null
        val frameType = bytes[0].toInt() and 0xFF
        // A length with the top bit set reads as negative and is rejected on the next line.
        val payloadLength = readInt32Be(bytes, 1)
        if (payloadLength < 0) return null
        val payloadEnd = HEADER_SIZE + payloadLength
        // The declared length must match the received bytes exactly, so both truncated frames and
        // extra trailing bytes are rejected.
        if (payloadEnd != bytes.size) return null
        val payload = when (payloadLength) {
            0 -> ByteString.EMPTY
            else -> bytes.substring(HEADER_SIZE, payloadEnd)
        }
        // Only server frame types are decoded; client types 1 to 4 and unknown types give null.
        return when (frameType) {
            FRAME_TYPE_TRANSCRIPT -> parseTranscriptPayload(payload)
            FRAME_TYPE_TRANSLATION_UPDATE -> parseTranslationUpdatePayload(payload)
            FRAME_TYPE_FAILED -> parseFailedPayload(payload)
            else -> null
        }
    }

    /**
     * Returns null both for undecodable bytes and for frames of any other type.
     */
    fun parseTranslationUpdateFrame(bytes: ByteString): Triple<String, String, Int?>? {
        val frame = parseFrame(bytes) ?: return null
        if (frame !is BinaryWsFrame.TranslationUpdate) return null
        return Triple(frame.segmentId, frame.translatedText, frame.streamIndex)
    }

    private fun parseTranscriptPayload(payload: ByteString): BinaryWsFrame.Transcript? {
        if (payload.size < 1) return null
        // Any nonzero flag byte marks the transcript as final. Bytes after the translated string
        // are not checked.
        val isFinal = (payload[0].toInt() and 0xFF) != 0
        var offset = 1
        val text = readU16PrefixedUtf8(payload, offset) ?: return null
        offset = text.second
        val translated = readU16PrefixedUtf8(payload, offset) ?: return null
        return BinaryWsFrame.Transcript(isFinal, text.first, translated.first)
    }

    private fun parseFailedPayload(payload: ByteString): BinaryWsFrame.Failed? {
        val err = readU16PrefixedUtf8(payload, 0) ?: return null
        return BinaryWsFrame.Failed(err.first)
    }

    private fun parseTranslationUpdatePayload(payload: ByteString): BinaryWsFrame.TranslationUpdate? {
        var offset = 0
        val segmentId = readU16PrefixedUtf8(payload, offset) ?: return null
        offset = segmentId.second
        val translated = readU16PrefixedUtf8(payload, offset) ?: return null
        offset = translated.second
        val streamRaw = readU16PrefixedUtf8(payload, offset) ?: return null
        // The stream index arrives as text; an empty or non-numeric string becomes a null index.
        val streamIndex = streamRaw.first.toIntOrNull()
        return BinaryWsFrame.TranslationUpdate(segmentId.first, translated.first, streamIndex)
    }

    // ---------- 底層讀寫 ----------

    private fun writeInt32Be(dest: ByteArray, offset: Int, value: Int) {
        dest[offset] = ((value ushr 24) and 0xFF).toByte()
        dest[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        dest[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        dest[offset + 3] = (value and 0xFF).toByte()
    }

    private fun readInt32Be(bytes: ByteString, offset: Int): Int {
        return ((bytes[offset].toInt() and 0xFF) shl 24) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)
    }

    private fun writeU16PrefixedUtf8(buffer: Buffer, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Strings longer than 65535 UTF-8 bytes are cut to that many bytes, which can split a
        // multi-byte character.
        val len = bytes.size.coerceAtMost(MAX_U16_STRING_BYTES)
        buffer.writeByte((len ushr 8) and 0xFF)
        buffer.writeByte(len and 0xFF)
        buffer.write(bytes, 0, len)
    }

    /**
     * Returns the decoded string together with the offset just past it, so callers can chain reads
     * of consecutive fields.
     */
    private fun readU16PrefixedUtf8(bytes: ByteString, offset: Int): Pair<String, Int>? {
        if (offset + 2 > bytes.size) return null
        val len = ((bytes[offset].toInt() and 0xFF) shl 8) or
            (bytes[offset + 1].toInt() and 0xFF)
        // Rejects a length that runs past the end of the available bytes.
        if (len < 0 || offset + 2 + len > bytes.size) return null
        val start = offset + 2
        val end = start + len
        val text = bytes.substring(start, end).utf8()
        return text to end
    }
}
