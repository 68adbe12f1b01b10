/*
 * Decodes a streamed mono Ogg Opus input into little-endian 16-bit PCM at 16 kHz and passes each
 * trimmed chunk to onPcm. Bytes given to feed go to OggOpusPages, which calls decodePage with each
 * page. decodePage walks three stages in order: OpusHead, then OpusTags, then audio packets. Each
 * page's granule position is checked against the decoded frame count, and pre-skip and end
 * trimming are applied before output. Callers feed all bytes, then call finish to confirm that an
 * EOS page arrived and that the output matches its duration.
 */
package com.example.dymestyandroid.data.tts

import io.github.jaredmdobson.concentus.OpusDecoder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class StreamingOggOpusDecoder(
    private val onPcm: suspend (ByteArray) -> Unit,
) : AutoCloseable {
    private val pages = OggOpusPages { decodePage(it) }
    /**
     * 0 expects the identification header, 1 the comment header, and any other value audio
     * packets; it only moves forward.
     */
    private var stage = 0
    private var decoder: OpusDecoder? = null
    /**
     * Pre-skip read from OpusHead, counted in 48 kHz samples.
     */
    private var preSkip48 = 0
    /**
     * Running count of 16 kHz samples decoded, including samples later trimmed; it is also the
     * start frame of the next packet.
     */
    private var decodedFrames = 0L
    private var emittedFrames = 0L
    /**
     * Granule of the EOS page, which finish requires to be set.
     */
    private var finalGranule: Long? = null
    private var closed = false

    val eos: Boolean get() = pages.eos
    val pagesAccepted: Long get() = pages.pagesAccepted
    val samples: Long get() = emittedFrames

    suspend fun feed(bytes: ByteArray) {
        check(!closed) { "Opus decoder closed" }
        pages.feed(bytes)
    }

    private suspend fun decodePage(page: OggOpusPages.Page) {
        check(!closed)
        val before = decodedFrames
        val decodedPackets = mutableListOf<Pair<Long, ShortArray>>()
        var eos = false
        for (packet in page.packets) {
            coroutineContext.ensureActive()
            when (stage) {
                0 -> {
                    // The header page must carry only the begin-of-stream flag, a single packet
                    // and granule zero.
                    check(page.flags == 2 && page.packets.size == 1 && page.granule == 0L) {
                        "Invalid Opus identification page"
                    }
                    check(packet.size == 19 && packet.magic("OpusHead")) { "Invalid OpusHead" }
                    // Requires version 1, one channel and mapping family 0.
                    check(packet[8] == 1.toByte() && packet[9] == 1.toByte() && packet[18] == 0.toByte()) {
                        "Unsupported OpusHead"
                    }
                    val opusPreSkip48 = OggOpusPages.le16(packet, 10)
                    preSkip48 = opusPreSkip48
                    // The decoder always runs at 16 kHz mono, and the header's gain field is
                    // passed in as a signed 16-bit value.
                    decoder = OpusDecoder(16_000, 1).apply { setGain(OggOpusPages.le16(packet, 16).toShort().toInt()) }
                    stage = 1
                }

                1 -> {
                    validateTags(packet)
                    stage = 2
                }

                else -> {
                    check(packet.isNotEmpty() && packet.size <= 65_536) { "Invalid Opus packet" }
                    // 1920 samples is 120 ms at 16 kHz, the longest Opus frame.
                    val out = ShortArray(1_920)
                    val n = checkNotNull(decoder).decode(packet, 0, packet.size, out, 0, 1_920, false)
                    check(n in 1..1_920) { "Invalid Opus decoded sample count" }
                    decodedPackets += decodedFrames to out.copyOf(n)
                    decodedFrames += n
                }
            }
        }
        if (decodedPackets.isEmpty()) {
            // A page that decodes no audio must not end the stream, and its granule must be 0 or
            // -1.
            check(page.flags and 4 == 0 && (page.granule == 0L || page.granule == -1L)) { "Invalid Opus metadata granule" }
            return
        }
        // Granule positions count 48 kHz samples while decoding runs at 16 kHz.
        val after = decodedFrames * 3L
        if (page.flags and 4 != 0) eos = true
        if (eos) {
            check(
                page.granule > preSkip48 &&
                    before * 3L <= page.granule &&
                    page.granule <= after,
            ) { "Invalid Opus EOS duration" }
            finalGranule = page.granule
        } else {
            // A page that is not the last must end exactly at the decoded total. For example,
            // three 320-frame packets give granule 2880.
            check(page.granule == after) { "Invalid Opus granule progression" }
        }
        // Rounds the 48 kHz pre-skip up to 16 kHz frames, so 312 becomes 314 / 3 = 104.
        val preSkipFrames = (preSkip48 + 2L) / 3L
        val endFrame = if (eos) page.granule / 3L else decodedFrames
        decodedPackets.forEach { (startFrame, samples) ->
            val start = (preSkipFrames - startFrame).coerceIn(0L, samples.size.toLong()).toInt()
            val end = (endFrame - startFrame).coerceIn(0L, samples.size.toLong()).toInt()
            if (end <= start) return@forEach
            // Little-endian 16-bit PCM
            val outBytes = ByteArray((end - start) * 2)
            for (i in start until end) {
                val s = samples[i].toInt()
                outBytes[(i - start) * 2] = s.toByte()
                outBytes[(i - start) * 2 + 1] = (s shr 8).toByte()
            }
            onPcm(outBytes)
            emittedFrames += end - start
        }
    }

    fun finish() {
        check(!closed)
        pages.finish()
        val duration = checkNotNull(finalGranule) { "Missing Opus EOS" }
        // Output must equal the EOS duration minus pre-skip. For example, granule 48000 with
        // pre-skip 312 needs 16000 - 104 = 15896 frames.
        check(stage == 2 && emittedFrames > 0L && emittedFrames == duration / 3L - (preSkip48 + 2L) / 3L) { "Incomplete Opus audio" }
    }

    override fun close() {
        closed = true
        decoder = null
    }

    private fun ByteArray.magic(value: String): Boolean =
        size >= value.length && copyOfRange(0, value.length).contentEquals(value.toByteArray(Charsets.US_ASCII))

    private fun validateTags(packet: ByteArray) {
        check(packet.size >= 16 && packet.magic("OpusTags")) { "Missing OpusTags" }
        // Skip the magic, the vendor length field and the vendor string.
        var offset = 12L + OggOpusPages.le32(packet, 8)
        check(offset + 4 <= packet.size) { "Invalid OpusTags vendor length" }
        val comments = OggOpusPages.le32(packet, offset.toInt())
        offset += 4
        // Each comment needs at least its 4-byte length field, which caps the count before the
        // loop.
        check(comments <= (packet.size - offset) / 4) { "Invalid OpusTags comment count" }
        repeat(comments.toInt()) {
            check(offset + 4 <= packet.size) { "Truncated OpusTags" }
            offset += 4 + OggOpusPages.le32(packet, offset.toInt())
            check(offset <= packet.size) { "Invalid OpusTags comment length" }
        }
    }
}
