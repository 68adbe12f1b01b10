/*
 * Packs audio uplink frames into a fixed 30-byte big-endian header followed by the codec payload,
 * and parses such frames back. pack checks every argument with require, so bad input throws
 * IllegalArgumentException before any byte is written. unpack returns null when the input is
 * shorter than the header, the magic differs or the codec byte is unknown. Both directions share
 * MAGIC, HEADER_SIZE and the codec ids, so changing any of them changes the wire format for both.
 */
package com.example.dymestyandroid.network.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Binary audio uplink frame codec.
 *
 * Wire layout (big-endian):
 * ```
 *  0..3   magic 0x44594231
 *  4      codec (1=pcm,2=opus)
 *  5      streamIndex (1 or 2)
 *  6..9   codecEpoch
 * 10..17  sequence
 * 18..25  startSample
 * 26..29  sampleCount
 * 30..    codec payload
 * ```
 */
object AudioUplinkFrameCodec {
    const val MAGIC = 0x44594231
    const val HEADER_SIZE = 30

    const val CODEC_PCM = 1
    const val CODEC_OPUS = 2

    data class ParsedFrame(
        val codec: AudioUplinkCodec,
        val streamIndex: Int,
        val codecEpoch: Int,
        val sequence: Long,
        val startSample: Long,
        val sampleCount: Int,
        val payload: ByteArray,
    )

    fun pack(
        codec: AudioUplinkCodec,
        streamIndex: Int,
        codecEpoch: Int,
        sequence: Long,
        startSample: Long,
        sampleCount: Int,
        payload: ByteArray,
    ): ByteString {
        require(streamIndex in 1..2) { "streamIndex must be 1 or 2" }
        require(codecEpoch >= 1) { "codecEpoch must be >= 1" }
        require(sequence >= 0) { "sequence must be >= 0" }
        require(startSample >= 0) { "startSample must be >= 0" }
        when (codec) {
            AudioUplinkCodec.PCM -> {
                // Each PCM sample takes two bytes: 160 samples need a 320-byte payload, giving a
                // 350-byte frame.
                require(sampleCount in 1..1_600) { "PCM sampleCount must be 1..1600" }
                require(payload.size == sampleCount * 2) { "PCM payload must be sampleCount*2 bytes" }
            }
            AudioUplinkCodec.OPUS -> {
                // An Opus frame may report zero samples, but its payload must still hold at least
                // one byte.
                require(sampleCount in 0..320) { "Opus sampleCount must be 0..320" }
                require(payload.size in 1..1_275) { "Opus payload must be 1..1275 bytes" }
            }
        }
        /**
         * The buffer is sized exactly, so the puts below must follow the documented field order
         * and widths; one extra byte would overflow it.
         */
        val buf = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(MAGIC)
        buf.put(
            when (codec) {
                AudioUplinkCodec.PCM -> CODEC_PCM.toByte()
                AudioUplinkCodec.OPUS -> CODEC_OPUS.toByte()
            },
        )
        buf.put(streamIndex.toByte())
        buf.putInt(codecEpoch)
        buf.putLong(sequence)
        buf.putLong(startSample)
        buf.putInt(sampleCount)
        buf.put(payload)
        return buf.array().toByteString()
    }

    fun unpack(bytes: ByteString): ParsedFrame? {
        if (bytes.size < HEADER_SIZE) return null
        val buf = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.BIG_ENDIAN)
        val magic = buf.int
        if (magic != MAGIC) return null
        // Masking with 0xFF reads the byte as unsigned 0..255, so ids above 127 don't turn
        // negative.
        val codecId = buf.get().toInt() and 0xFF
        val codec =
            when (codecId) {
                CODEC_PCM -> AudioUplinkCodec.PCM
                CODEC_OPUS -> AudioUplinkCodec.OPUS
                else -> return null
            }
        val streamIndex = buf.get().toInt() and 0xFF
        val codecEpoch = buf.int
        val sequence = buf.long
        val startSample = buf.long
        val sampleCount = buf.int
        // The payload is everything after the header; a frame of exactly 30 bytes yields an empty
        // array and skips the copy.
        val payload = ByteArray(bytes.size - HEADER_SIZE)
        if (payload.isNotEmpty()) {
            System.arraycopy(bytes.toByteArray(), HEADER_SIZE, payload, 0, payload.size)
        }
        return ParsedFrame(
            codec = codec,
            streamIndex = streamIndex,
            codecEpoch = codecEpoch,
            sequence = sequence,
            startSample = startSample,
            sampleCount = sampleCount,
            payload = payload,
        )
    }
}
