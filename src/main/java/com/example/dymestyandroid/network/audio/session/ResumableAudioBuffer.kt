/*
 * Keeps audio in two bounded queues guarded by the instance lock: raw samples that are drained for
 * encoding, and encoded frames held until acknowledged. Producers call offerPcm and offerEncoded,
 * framesFrom supplies frames to resend, and acknowledgeThrough trims them. Dropped samples or a
 * refused frame latch the overflow flag, which only clear resets.
 */
package com.example.dymestyandroid.network.audio.session

import java.util.ArrayDeque
import okio.ByteString

/**
 * Bounded client-side buffer for resumable translation audio.
 *
 * - **PCM:** rolling buffer (oldest samples dropped when full), drained for
 *   live encoding.
 * - **Encoded:** sequence-tagged frames kept until acknowledged, available for
 *   replay through [framesFrom].
 *
 * By default the PCM buffer holds ten seconds of audio at 16 kHz.
 */
class ResumableAudioBuffer(
    private val maxPcmSamples: Int = DEFAULT_MAX_PCM_SAMPLES,
    private val maxEncodedFrames: Int = DEFAULT_MAX_ENCODED_FRAMES,
) {
    data class EncodedFrame(
        val sequence: Long,
        val packet: ByteString,
        val sampleCount: Int,
    )

    private val pcm = ArrayDeque<Short>()
    private val encoded = ArrayDeque<EncodedFrame>()
    private var overflowed = false

    val isOverflowed: Boolean get() = synchronized(this) { overflowed }

    fun pcmSampleCount(): Int = synchronized(this) { pcm.size }

    fun encodedFrameCount(): Int = synchronized(this) { encoded.size }

    fun bufferedAudioMs(): Long = synchronized(this) {
        // Counts both queues: 8,000 pending samples plus 25 frames of 320 samples is 16,000
        // samples, which gives 1000 ms at 16 kHz.
        val totalSamples = pcm.size.toLong() + encoded.sumOf { it.sampleCount.toLong() }
        totalSamples * 1000L / SAMPLE_RATE
    }

    fun offerPcm(samples: ShortArray): Boolean = synchronized(this) {
        if (samples.isEmpty()) return true
        // A chunk at least as large as the limit replaces the buffer with its newest maxPcmSamples
        // samples; 200,000 samples against a 160,000 limit keeps indices 40,000 onward.
        if (samples.size >= maxPcmSamples) {
            pcm.clear()
            val start = samples.size - maxPcmSamples
            for (i in start until samples.size) pcm.addLast(samples[i])
            overflowed = true
            return true
        }
        // This is the number of oldest samples to evict so the new chunk fits. With 150,000
        // samples held, 20,000 new and a 160,000 limit, 10,000 are dropped.
        val overflow = (pcm.size + samples.size - maxPcmSamples)
        if (overflow > 0) {
            overflowed = true
            var toRemove = overflow
            while (toRemove > 0 && pcm.isNotEmpty()) {
                pcm.removeFirst()
                toRemove--
            }
        }
        for (s in samples) pcm.addLast(s)
        return true
    }

    /** Drain up to [maxSamples] PCM samples for live encoding. */
    fun drainPcm(maxSamples: Int): ShortArray = synchronized(this) {
        val n = minOf(maxSamples, pcm.size)
        if (n <= 0) return ShortArray(0)
        ShortArray(n) { pcm.removeFirst() }
    }

    fun offerEncoded(frame: EncodedFrame): Boolean = synchronized(this) {
        // Encoded frames are never evicted; the new frame is refused and false returned instead.
        if (encoded.size >= maxEncodedFrames) {
            overflowed = true
            return false
        }
        encoded.addLast(frame)
        return true
    }

    /** Release frames through [receivedSequence] (inclusive). */
    fun acknowledgeThrough(receivedSequence: Long) = synchronized(this) {
        // Trimming stops at the first frame above the sequence, so it relies on frames being
        // offered in ascending sequence order.
        while (encoded.isNotEmpty() && encoded.first().sequence <= receivedSequence) {
            encoded.removeFirst()
        }
    }

    fun framesFrom(fromSequence: Long): List<EncodedFrame> = synchronized(this) {
        encoded.filter { it.sequence >= fromSequence }
    }

    fun peekEncoded(): List<EncodedFrame> = synchronized(this) {
        encoded.toList()
    }

    fun clear() = synchronized(this) {
        pcm.clear()
        encoded.clear()
        overflowed = false
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val DEFAULT_MAX_PCM_SAMPLES = 160_000
        const val DEFAULT_MAX_ENCODED_FRAMES = 500

        fun forMaxBufferedAudioMs(maxBufferedAudioMs: Long): ResumableAudioBuffer {
            // The value is clamped to 1–60 s. 5000 ms gives 80,000 samples and 250 frames; 1000 ms
            // gives 50 frames, which equals the floor.
            val ms = maxBufferedAudioMs.coerceIn(1_000L, 60_000L)
            val pcmSamples = (SAMPLE_RATE * ms / 1000L).toInt()
            // One encoded frame per 20 ms of audio.
            val frames = (ms / 20L).toInt().coerceAtLeast(DEFAULT_MAX_ENCODED_FRAMES / 10)
            return ResumableAudioBuffer(maxPcmSamples = pcmSamples, maxEncodedFrames = frames)
        }
    }
}
