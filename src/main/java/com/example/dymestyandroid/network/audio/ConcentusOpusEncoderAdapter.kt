/*
 * Wraps one Concentus Opus encoder set up for 16 kHz mono voice, with VBR on and DTX off, and
 * turns each 320-sample (20 ms) PCM frame into one packet. Every call writes into one reused
 * buffer and returns a trimmed copy. Failures are logged with frame statistics and rethrown as
 * IllegalStateException. The companion factory builds instances at 24000 bps and complexity 5.
 */
package com.example.dymestyandroid.network.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import kotlin.math.sqrt
import timber.log.Timber

/**
 * Opus encoder adapter backed by Concentus: 16 kHz mono VOIP, one 20 ms frame per packet.
 */
class ConcentusOpusEncoderAdapter(
    private val bitrate: Int = 24_000,
    private val complexity: Int = 5,
) : OpusEncoderAdapter {

    private val encoder: OpusEncoder =
        OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(this@ConcentusOpusEncoderAdapter.bitrate)
            setComplexity(this@ConcentusOpusEncoderAdapter.complexity)
            setUseDTX(false)
            setUseVBR(true)
            setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
        }

    /**
     * Encoder lookahead clamped to 0..1600 samples, which is at most 100 ms at 16 kHz.
     */
    override val preSkipSamples: Int = encoder.lookahead.coerceIn(0, 1600)

    /**
     * 1275 bytes is the largest single-frame Opus packet; every encode call on this instance
     * shares this buffer.
     */
    private val outBuf = ByteArray(1275)

    override fun encode(samples: ShortArray): ByteArray {
        // SAMPLE_RATE / 50 is 320, equal to FRAME_SAMPLES; because this check sits outside the
        // try, a wrong size throws IllegalArgumentException unwrapped.
        require(samples.size == SAMPLE_RATE / 50) {
            "Opus encode requires exactly ${SAMPLE_RATE / 50} samples, got ${samples.size}"
        }
        return try {
            val packetLen = encoder.encode(
                samples,
                0,
                FRAME_SAMPLES,
                outBuf,
                0,
                outBuf.size,
            )
            require(packetLen in 1..1275) { "Invalid Opus packet length $packetLen" }
            outBuf.copyOf(packetLen)
        } catch (e: AssertionError) {
            logEncodeFailure(OPUS_ENCODE_ASSERT_KEY, e, samples)
            throw IllegalStateException(OPUS_ENCODE_ASSERT_KEY, e)
        } catch (e: Exception) {
            logEncodeFailure("opus_encode_failed", e, samples)
            throw IllegalStateException("opus_encode_failed: ${e.message}", e)
        }
    }

    /**
     * Peak and RMS of the failing frame go into the log line; coerceAtLeast(1) avoids dividing by
     * zero on an empty array. A frame of constant 1000 gives peakAbs 1000 and rms 1000.0.
     */
    private fun logEncodeFailure(key: String, t: Throwable, samples: ShortArray) {
        var peakAbs = 0
        var sumSq = 0.0
        for (s in samples) {
            val a = kotlin.math.abs(s.toInt())
            if (a > peakAbs) peakAbs = a
            val x = s.toDouble()
            sumSq += x * x
        }
        val rms = sqrt(sumSq / samples.size.coerceAtLeast(1))
        Timber.tag(DIAG_TAG).e(
            t,
            "%s",
            "$key type=${t.javaClass.name} msg=${t.message} frameSamples=${samples.size} peakAbs=$peakAbs rms=${
                "%.1f".format(rms)
            } bitrate=$bitrate complexity=$complexity stackTop=${t.stackTrace.firstOrNull()?.toString().orEmpty()}",
        )
    }

    override fun close() {
        // Any exception from resetState is swallowed.
        runCatching { encoder.resetState() }
    }

    companion object {
        private const val DIAG_TAG = "TranslationAudio"
        const val FRAME_SAMPLES = 320
        const val OPUS_ENCODE_ASSERT_KEY = "opus_encode_assert"
        const val OPUS_ENCODE_ASSERT_MSG = OPUS_ENCODE_ASSERT_KEY
        const val SAMPLE_RATE = 16000

        val factory: OpusEncoderFactory = object : OpusEncoderFactory {
            override suspend fun create(): OpusEncoderAdapter = ConcentusOpusEncoderAdapter()
        }
    }
}
