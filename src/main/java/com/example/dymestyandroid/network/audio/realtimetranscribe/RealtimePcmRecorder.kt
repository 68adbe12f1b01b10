/*
 * Captures 16 kHz mono 16-bit microphone audio on the IO dispatcher in 1600-sample (100 ms) reads.
 * Each read is converted to little-endian bytes and given a 0..1 level, then a fresh byte copy
 * goes to onFrame on that IO thread. start() first tears down any earlier capture, and both start
 * and stop bump a generation counter, so a loop from an older start exits at its next check.
 * stop() cancels the job and then stops and releases the AudioRecord.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class RealtimePcmRecorder(
    private val scope: CoroutineScope,
    private val onFrame: (ByteArray, Int, Float) -> Unit,
) {
    private val capturing = AtomicBoolean(false)
    /**
     * Each start and stop increments this; a capture loop keeps running only while the value it
     * saw at launch is still current.
     */
    private val generation = AtomicInteger(0)
    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null

    val isCapturing: Boolean get() = capturing.get()

    fun start(): Boolean {
        stopInternal(releaseRecorder = true)
        val gen = generation.incrementAndGet()

        val minBuffer = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuffer <= 0) {
            Timber.tag(TAG).e("getMinBufferSize failed: %d", minBuffer)
            return false
        }

        // Twice the platform minimum, but never less than two frames (6400 bytes); for example, a
        // minimum of 1280 gives 2560, which is raised to 6400.
        val bufferSize = (minBuffer * 2).coerceAtLeast(frameBytes * 2)
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )
        } catch (c: Throwable) {
            Timber.tag(TAG).e(c, "AudioRecord create failed")
            return false
        }

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Timber.tag(TAG).e("AudioRecord not initialized")
            runCatching { record.release() }
            return false
        }

        try {
            record.startRecording()
        } catch (c: Throwable) {
            Timber.tag(TAG).e(c, "startRecording failed")
            runCatching { record.release() }
            return false
        }

        audioRecord = record
        capturing.set(true)
        captureJob = scope.launch(Dispatchers.IO) {
            val shortBuffer = ShortArray(FRAME_SAMPLES)
            val byteBuffer = ByteArray(frameBytes)
            // The generation check stops a loop left over from an earlier start().
            while (isActive && capturing.get() && gen == generation.get()) {
                val read = record.read(shortBuffer, 0, FRAME_SAMPLES)
                // An error code ends capture. A zero result is skipped and the read is retried.
                if (read < 0) {
                    Timber.tag(TAG).e("AudioRecord read failed: %d", read)
                    // Capturing is cleared only if this loop is still the current one, so a
                    // failing older loop cannot switch off a newer capture.
                    if (gen == generation.get()) capturing.set(false)
                    break
                }
                if (read == 0) continue
                val samples = read.coerceAtMost(FRAME_SAMPLES)
                shortsToLittleEndian(shortBuffer, samples, byteBuffer)
                val rms = rmsAmplitude01(shortBuffer, samples)
                // The bytes are copied because byteBuffer is overwritten on the next read; a short
                // read of 800 samples yields a 1600-byte array.
                val pcm = if (samples == FRAME_SAMPLES) byteBuffer.copyOf(frameBytes)
                else byteBuffer.copyOf(samples * 2)
                onFrame(pcm, samples, rms)
            }
        }
        return true
    }

    fun stop() {
        stopInternal(releaseRecorder = true)
    }

    private fun stopInternal(releaseRecorder: Boolean) {
        capturing.set(false)
        // Bumping the generation makes a running loop leave after its current blocking read
        // returns, even before the cancellation is seen.
        generation.incrementAndGet()
        captureJob?.cancel()
        captureJob = null
        val record = audioRecord
        audioRecord = null
        if (record != null && releaseRecorder) {
            runCatching {
                // stop is only called while recording, and errors from stop or release are
                // ignored.
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
            }
            runCatching { record.release() }
        }
    }

    companion object {
        private const val TAG = "RealtimePcmRecorder"
        private const val frameBytes = 3200
        const val FRAME_SAMPLES = 1600

        /**
         * Writes 2 * count bytes, low byte first; -2 (0xFFFE) becomes 0xFE, 0xFF. dst must hold at
         * least that many bytes.
         */
        fun shortsToLittleEndian(src: ShortArray, count: Int, dst: ByteArray) {
            var out = 0
            var i = 0
            while (i < count) {
                val s = src[i].toInt()
                dst[out++] = (s and 0xFF).toByte()
                dst[out++] = ((s shr 8) and 0xFF).toByte()
                i++
            }
        }

        /** Level in 0..1: the larger of RMS (full at 4000) and 85% of the normalized peak. */
        fun rmsAmplitude01(samples: ShortArray, count: Int): Float {
            if (count <= 0) return 0f
            var sum = 0.0
            var peak = 0
            var i = 0
            while (i < count) {
                val s = samples[i].toInt()
                sum += s * s
                if (kotlin.math.abs(s) > peak) peak = kotlin.math.abs(s)
                i++
            }
            val rms = sqrt(sum / count)
            val rmsNorm = (rms / 4000.0).toFloat().coerceIn(0f, 1f)
            val peakNorm = (peak / 32768f).coerceIn(0f, 1f)
            // A constant 2000 gives rms 0.5 against a peak term of about 0.052, so the result is
            // 0.5. A single 32767 spike among 1600 zeros gives rms about 819 (0.205), but the peak
            // term of about 0.85 wins.
            return max(rmsNorm, peakNorm * 0.85f)
        }
    }
}
