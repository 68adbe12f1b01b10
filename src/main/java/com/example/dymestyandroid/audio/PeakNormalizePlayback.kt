/*
 * Peak normalization for playback of quiet recordings. A 16-bit PCM WAV whose loudest sample sits
 * well below full scale is copied into a temp file in the cache with a gain that lifts the peak to
 * TARGET_PEAK; any other file (louder, compressed, unreadable) is played as it is.
 */
package com.example.dymestyandroid.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt

object PeakNormalizePlayback {
    /**
     * [playPath] is the file to play; [isTempFile] marks a normalized copy the caller deletes;
     * [appliedGain] is the factor the samples were scaled by (1.0 when played unchanged).
     */
    data class Result(val playPath: String, val isTempFile: Boolean, val appliedGain: Double = 1.0)

    private const val TEMP_PREFIX = "peaknorm_"
    private const val TARGET_PEAK = 0.89
    /** Below this gain the file is loud enough and is played unchanged. */
    private const val MIN_GAIN = 1.12
    private const val MAX_GAIN = 8.0
    private const val CHUNK_SAMPLES = 64 * 1024

    fun prepare(sourcePath: String, cacheDir: File, isCancelled: () -> Boolean = { false }): Result {
        val original = Result(sourcePath, false)
        val src = File(sourcePath)
        if (!src.isFile || src.length() <= 44L) return original
        return runCatching { normalizeWav(src, cacheDir, isCancelled) }.getOrNull() ?: original
    }

    /** Deletes a temp file made by [prepare]; other paths are left alone. */
    fun deleteTemp(path: String?) {
        val p = path?.trim().orEmpty()
        if (p.isEmpty()) return
        val f = File(p)
        if (f.isFile && f.name.startsWith(TEMP_PREFIX)) runCatching { f.delete() }
    }

    private class WavLayout(val dataOffset: Long, val dataSize: Long)

    private fun readLayout(raf: RandomAccessFile): WavLayout? {
        val head = ByteArray(12)
        raf.seek(0)
        if (raf.read(head) != 12) return null
        if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF" || String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var pos = 12L
        var pcm16 = false
        val chunkHead = ByteArray(8)
        while (pos + 8 <= raf.length()) {
            raf.seek(pos)
            if (raf.read(chunkHead) != 8) return null
            val id = String(chunkHead, 0, 4, Charsets.US_ASCII)
            val size = ByteBuffer.wrap(chunkHead, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            when (id) {
                "fmt " -> {
                    val fmt = ByteArray(16)
                    if (raf.read(fmt) != 16) return null
                    val bb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    val audioFormat = bb.getShort(0).toInt()
                    val bits = bb.getShort(14).toInt()
                    pcm16 = audioFormat == 1 && bits == 16
                }
                "data" -> {
                    if (!pcm16) return null
                    val available = raf.length() - (pos + 8)
                    return WavLayout(pos + 8, minOf(size, available))
                }
            }
            // Chunks are padded to an even size.
            pos += 8 + size + (size and 1L)
        }
        return null
    }

    private fun normalizeWav(src: File, cacheDir: File, isCancelled: () -> Boolean): Result? {
        RandomAccessFile(src, "r").use { raf ->
            val layout = readLayout(raf) ?: return null
            val buf = ByteArray(CHUNK_SAMPLES * 2)
            // Pass 1: the loudest sample.
            var peak = 0
            var remaining = layout.dataSize
            raf.seek(layout.dataOffset)
            while (remaining > 1) {
                if (isCancelled()) return null
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (n <= 0) break
                val bb = ByteBuffer.wrap(buf, 0, n - (n and 1)).order(ByteOrder.LITTLE_ENDIAN)
                while (bb.remaining() >= 2) {
                    val v = abs(bb.short.toInt())
                    if (v > peak) peak = v
                }
                remaining -= n
            }
            if (peak <= 0) return null
            val gain = (TARGET_PEAK * Short.MAX_VALUE / peak).coerceAtMost(MAX_GAIN)
            if (gain < MIN_GAIN) return null

            // Pass 2: the header as it is, then the scaled samples.
            cacheDir.mkdirs()
            val out = File.createTempFile(TEMP_PREFIX, ".wav", cacheDir)
            var ok = false
            try {
                RandomAccessFile(out, "rw").use { w ->
                    val header = ByteArray(layout.dataOffset.toInt())
                    raf.seek(0)
                    raf.readFully(header)
                    w.write(header)
                    remaining = layout.dataSize
                    raf.seek(layout.dataOffset)
                    while (remaining > 0) {
                        if (isCancelled()) return null
                        val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                        if (n <= 0) break
                        val even = n - (n and 1)
                        val bb = ByteBuffer.wrap(buf, 0, even).order(ByteOrder.LITTLE_ENDIAN)
                        for (i in 0 until even / 2) {
                            val scaled = (bb.getShort(i * 2) * gain).roundToInt()
                                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                            bb.putShort(i * 2, scaled.toShort())
                        }
                        w.write(buf, 0, n)
                        remaining -= n
                    }
                }
                ok = true
                return Result(out.absolutePath, true, gain)
            } finally {
                if (!ok) runCatching { out.delete() }
            }
        }
    }
}
