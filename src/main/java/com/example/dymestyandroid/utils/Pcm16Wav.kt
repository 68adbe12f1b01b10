package com.example.dymestyandroid.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 裸 PCM 与 WAV（RIFF/WAVE，44 字节标准头）之间的封装与识别。 */
object Pcm16Wav {
    /** Size of the canonical header that [wrap] writes in front of the PCM body. */
    const val HEADER_BYTES = 44

    /** Returns a complete WAV file: a 44-byte PCM header followed by [pcm]. */
    fun wrap(pcm: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        require(sampleRate > 0 && channels > 0 && bitsPerSample > 0)
        val blockAlign = channels * bitsPerSample / 8
        val byteRate = sampleRate * blockAlign
        val out = ByteBuffer.allocate(HEADER_BYTES + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray(Charsets.US_ASCII))
        out.putInt(36 + pcm.size)
        out.put("WAVE".toByteArray(Charsets.US_ASCII))
        out.put("fmt ".toByteArray(Charsets.US_ASCII))
        out.putInt(16)
        // Format 1 is integer PCM.
        out.putShort(1)
        out.putShort(channels.toShort())
        out.putInt(sampleRate)
        out.putInt(byteRate)
        out.putShort(blockAlign.toShort())
        out.putShort(bitsPerSample.toShort())
        out.put("data".toByteArray(Charsets.US_ASCII))
        out.putInt(pcm.size)
        out.put(pcm)
        return out.array()
    }

    /** True when [bytes] start with a `RIFF....WAVE` header (e.g. server TTS returning WAV rather than MP3). */
    fun isRiffWav(bytes: ByteArray): Boolean =
        bytes.size >= 12 &&
            bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
            bytes[8] == 'W'.code.toByte() && bytes[9] == 'A'.code.toByte() &&
            bytes[10] == 'V'.code.toByte() && bytes[11] == 'E'.code.toByte()
}
