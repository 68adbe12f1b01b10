/*
 * Times when the agent's remote audio first reaches the app and can also silence captured
 * microphone frames. The RTC engine first asks for the observed frame positions and the audio
 * params for each position. It then calls the frame callbacks on its own audio threads. Every
 * once-only report is guarded by an AtomicBoolean or by a compare-and-set on a timestamp, so
 * concurrent callbacks emit it at most once. Before-mixing frames from the agent uid go to the
 * turn tracker, are optionally copied to the muted sink, and are then scanned for peak and RMS
 * until the first energetic frame. Counters and first timestamps are read back through snapshot
 * and onRemoteVolume.
 */
package com.example.dymestyandroid.ai.realtime

import android.os.SystemClock
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Probes raw PCM from the RTC engine's audio frame callbacks. For the agent's
 * remote audio it reports the first callback, the first nonzero frame and the
 * first energetic frame once each. It can also zero recorded frames and copy
 * agent PCM to a muted sink.
 */
internal class RtcFirstPcmProbe(
    private val agentUid: () -> Int,
    private val report: (String, String) -> Unit,
    private val turnPlayback: TurnPlaybackTracker? = null,
    private val playbackSampleRateHz: Int = 48000,
    private val playbackChannels: Int = 1,
    private val playbackSamplesPerCall: Int = 960,
    private val recordSampleRateHz: Int = 48000,
    private val recordChannels: Int = 1,
    private val recordSamplesPerCall: Int = 960,
    private val shouldZeroRecordFrame: () -> Boolean = { false },
    private val shouldBufferMutedPcm: () -> Boolean = { false },
    private val mutedPcmSink: ((ByteArray) -> Unit)? = null
) : IAudioFrameObserver {
    private val firstRawCallback = AtomicBoolean(false)
    private val firstPlaybackCallback = AtomicBoolean(false)
    // These counters are only read by snapshot, and each only ever increases.
    private val positionQueries = AtomicLong(0L)
    private val callbackCount = AtomicLong(0L)
    private val playbackCallbackCount = AtomicLong(0L)
    private val targetCount = AtomicLong(0L)
    private val mismatchCount = AtomicLong(0L)
    private val invalidBufferCount = AtomicLong(0L)
    private val scannedFrames = AtomicLong(0L)
    private val firstFrame = AtomicBoolean(false)
    // Zero means not yet seen; it is set once to elapsedRealtime of the first agent frame with any
    // nonzero sample, and delta treats zero as missing.
    private val firstNonzeroMs = AtomicLong(0L)
    // Once this is nonzero, the before-mixing callback stops scanning, so later frames only feed
    // the tracker and the muted sink.
    private val firstEnergyMs = AtomicLong(0L)
    private val firstVolume = AtomicBoolean(false)
    // One flag is shared by the playback error and by the probe's unavailable, empty and error
    // reports, so only the first of all these is ever reported.
    private val formatWarning = AtomicBoolean(false)
    // Shared by the invalid-argument and exception paths of record zeroing, so at most one
    // record_zero report is emitted in total.
    private val recordZeroWarning = AtomicBoolean(false)

    override fun getObservedAudioFramePosition(): Int {
        // Only the first query is reported, and every query returns the same mask.
        if (positionQueries.incrementAndGet() == 1L) {
            report(
                "pcm_position_requested",
                "observedMonoMs=${SystemClock.elapsedRealtime()} mask=record|before_mixing|playback"
            )
        }
        // RECORD_AUDIO_FRAME | PLAYBACK_AUDIO_FRAME_BEFORE_MIXING | PLAYBACK_AUDIO_FRAME.
        return 11
    }

    // Read-write mode (2) so recorded frames can be zeroed in place.
    override fun getRecordAudioParams(): AudioParams =
        AudioParams(
            recordSampleRateHz,
            recordChannels,
            2,
            recordSamplesPerCall
        )

    // Always returns true; its only work is the optional in-place zeroing.
    override fun onRecordAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsyncType: Int
    ): Boolean {
        zeroRecordFrameIfNeeded(samplesPerChannel, bytesPerSample, channels, buffer)
        return true
    }

    private fun zeroRecordFrameIfNeeded(
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        buffer: ByteBuffer?
    ) {
        // Overwrites the captured frame in place with same-size silence while gating is requested.
        if (!shouldZeroRecordFrame()) return
        // Bad arguments are reported once; every later bad frame is skipped silently.
        if (buffer == null || samplesPerChannel <= 0 || channels <= 0 || bytesPerSample <= 0) {
            if (recordZeroWarning.compareAndSet(false, true)) {
                report(
                    "record_zero_unavailable",
                    "bufferNull=${buffer == null} samples=$samplesPerChannel channels=$channels bytesPerSample=$bytesPerSample"
                )
            }
            return
        }
        try {
            // Clamped to the bytes remaining, so a short buffer is partly zeroed: 960 samples × 1
            // channel × 2 bytes = 1920 bytes, but with 1000 bytes remaining only 1000 are zeroed.
            val zeroBytes = min(samplesPerChannel * channels * bytesPerSample, buffer.remaining())
                .coerceAtLeast(0)
            if (zeroBytes <= 0) return
            val start = buffer.position()
            // The absolute put writes at start+offset without moving the buffer position, so the
            // engine still reads the frame from where it began.
            for (offset in 0 until zeroBytes) buffer.put(start + offset, 0)
        } catch (error: Throwable) {
            if (recordZeroWarning.compareAndSet(false, true)) {
                report("record_zero_error", "error=${error::class.java.simpleName}")
            }
        }
    }

    // Playback frames are not filtered by uid; they only feed the turn tracker and the one-time
    // entry report.
    override fun onPlaybackAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsyncType: Int
    ): Boolean {
        try {
            playbackCallbackCount.incrementAndGet()
            if (firstPlaybackCallback.compareAndSet(false, true)) {
                report(
                    "pcm_playback_entry",
                    "observedMonoMs=${SystemClock.elapsedRealtime()} position=playback channel=$channelId " +
                        "type=$type sr=$samplesPerSec channels=$channels bytesPerSample=$bytesPerSample " +
                        "samples=$samplesPerChannel bufferNull=${buffer == null} remaining=${buffer?.remaining()} " +
                        "renderTimeMs=$renderTimeMs"
                )
            }
            // Called on every playback frame, including ones whose buffer is null, with the
            // engine's values passed through unchanged.
            turnPlayback?.onOutputPcmFrame(
                samplesPerChannel,
                bytesPerSample,
                channels,
                samplesPerSec,
                buffer
            )
        } catch (error: Throwable) {
            // Any exception, including one from the tracker, is swallowed here and the frame is
            // still accepted.
            if (formatWarning.compareAndSet(false, true)) {
                report("pcm_playback_error", "error=${error::class.java.simpleName}")
            }
        }
        return true
    }

    override fun getEarMonitoringAudioParams(): AudioParams? = null

    // Read-only mode (0) for playback frames.
    override fun getPlaybackAudioParams(): AudioParams =
        AudioParams(
            playbackSampleRateHz,
            playbackChannels,
            0,
            playbackSamplesPerCall
        )

    override fun getMixedAudioParams(): AudioParams? = null

    override fun onEarMonitoringAudioFrame(
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsyncType: Int
    ): Boolean = true

    override fun onMixedAudioFrame(
        channelId: String?,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsyncType: Int
    ): Boolean = true

    override fun onPlaybackAudioFrameBeforeMixing(
        channelId: String?,
        uid: Int,
        type: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
        renderTimeMs: Long,
        avsyncType: Int
    ): Boolean {
        try {
            callbackCount.incrementAndGet()
            // The agent uid is read again on every frame, so a change takes effect on the next
            // callback.
            val expectedUid = agentUid()
            val nowMs = SystemClock.elapsedRealtime()
            if (firstRawCallback.compareAndSet(false, true)) {
                report(
                    "pcm_callback_entry",
                    "observedMonoMs=$nowMs position=before_mixing actualUid=$uid expectedUid=$expectedUid " +
                        "channel=$channelId type=$type sr=$samplesPerSec channels=$channels " +
                        "bytesPerSample=$bytesPerSample samples=$samplesPerChannel bufferNull=${buffer == null} " +
                        "bufferPosition=${buffer?.position()} bufferLimit=${buffer?.limit()} " +
                        "bufferCapacity=${buffer?.capacity()} bufferRemaining=${buffer?.remaining()} " +
                        "renderTimeMs=$renderTimeMs"
                )
            }
            // Uid 0 is always rejected, even if agentUid returns 0. Frames from any other user
            // only count as mismatches and skip the tracker, the sink and the scan.
            if (uid == 0 || uid != expectedUid) {
                if (mismatchCount.incrementAndGet() == 1L) {
                    report("pcm_uid_mismatch", "observedMonoMs=$nowMs actualUid=$uid expectedUid=$expectedUid")
                }
                return true
            }
            targetCount.incrementAndGet()
            turnPlayback?.onReceivePcmFrame(
                uid,
                expectedUid,
                samplesPerChannel,
                bytesPerSample,
                channels,
                samplesPerSec,
                buffer
            )
            // Only 16-bit frames are copied, and only while buffering is requested and a sink
            // exists.
            if (
                mutedPcmSink != null &&
                shouldBufferMutedPcm() &&
                buffer != null &&
                bytesPerSample == 2 &&
                samplesPerChannel > 0 &&
                channels > 0
            ) {
                // Uses the same clamp as record zeroing: 960 mono samples need 1920 bytes, but
                // fewer are copied if fewer remain.
                val byteCount = min(samplesPerChannel * channels * bytesPerSample, buffer.remaining())
                    .coerceAtLeast(0)
                if (byteCount > 0) {
                    val start = buffer.position()
                    val copy = ByteArray(byteCount)
                    // The relative get advances the position by byteCount. Restoring it keeps the
                    // frame intact for the engine and for the scan below, which starts at
                    // buffer.position().
                    buffer.get(copy)
                    buffer.position(start)
                    // The sink gets a fresh array for each frame, never the engine's buffer.
                    mutedPcmSink.invoke(copy)
                }
            }
            // After the first energetic frame the method returns here, so first_pcm_callback,
            // invalidBuffer and scannedFrames no longer change.
            if (firstEnergyMs.get() != 0L) return true
            val identity = "observedMonoMs=$nowMs uid=$uid sr=$samplesPerSec channels=$channels " +
                "bytesPerSample=$bytesPerSample samples=$samplesPerChannel avsync=$avsyncType " +
                "renderTimeMs=$renderTimeMs"
            // Fires on the first agent frame even if that frame turns out to be unscannable.
            if (firstFrame.compareAndSet(false, true)) report("first_pcm_callback", identity)
            if (buffer == null || bytesPerSample != 2 || samplesPerChannel <= 0 || channels <= 0) {
                invalidBufferCount.incrementAndGet()
                if (formatWarning.compareAndSet(false, true)) {
                    report("pcm_probe_unavailable", identity)
                }
                return true
            }
            // The product is computed in Long before clamping to whole samples in the remaining
            // bytes. For example, 960 mono samples with 1919 bytes remaining scans 959 samples.
            val scanSamples = min(samplesPerChannel.toLong() * channels, buffer.remaining().toLong() / 2L)
                .coerceAtLeast(0L).toInt()
            if (scanSamples == 0) {
                invalidBufferCount.incrementAndGet()
                if (formatWarning.compareAndSet(false, true)) report(
                    "pcm_probe_empty",
                    identity + " position=${buffer.position()} limit=${buffer.limit()} capacity=${buffer.capacity()}"
                )
                return true
            }
            scannedFrames.incrementAndGet()
            val start = buffer.position()
            var peak = 0
            var sumSquares = 0L
            // Interleaved channels are read as one run of samples, so peak and RMS cover all
            // channels together.
            for (sample in 0 until scanSamples) {
                // For example, bytes 0x34 then 0x12 give 4660. The low byte is masked, while the
                // high byte keeps its sign, so 0x00 then 0xFF give -256.
                val index = start + sample * 2
                // Little-endian signed 16-bit sample.
                val value = ((buffer.get(index).toInt() and 0xff) or
                    (buffer.get(index + 1).toInt() shl 8)).toShort().toInt()
                peak = max(peak, abs(value))
                // A Long holds the sum, because one frame's squares can exceed Int: 960 × 32768²
                // alone does.
                sumSquares += value.toLong() * value.toLong()
            }
            // For example, two samples of 200 and -200 give a sumSquares of 80000, which divided
            // by 2 is 40000, so rms is 200.
            val rms = sqrt(sumSquares.toDouble() / scanSamples)
            // Nonzero and energy can both fire on the same frame; nonzero can never fire after
            // energy, because scanning stops.
            if (peak > 0 && firstNonzeroMs.compareAndSet(0L, nowMs)) {
                report("first_pcm_nonzero", "$identity peak=$peak rms=${rms.toInt()}")
            }
            // The threshold of 100 is in raw 16-bit sample units, so a frame whose RMS is 200
            // passes and one whose RMS is 50 only counts as nonzero.
            if (rms >= 100.0 && firstEnergyMs.compareAndSet(0L, nowMs)) {
                report(
                    "first_pcm_energy",
                    "$identity peak=$peak rms=${rms.toInt()} thresholdRms=100"
                )
            }
        } catch (error: Throwable) {
            // Exceptions from the tracker or the sink also land here; the frame is still accepted.
            if (formatWarning.compareAndSet(false, true)) {
                report("pcm_probe_error", "error=${error::class.java.simpleName}")
            }
        }
        return true
    }

    // Unset timestamps show as 0, and counters are read one by one, so values may come from
    // slightly different moments.
    fun snapshot(): String =
        "positionQueries=${positionQueries.get()} callbacks=${callbackCount.get()} " +
            "playbackCallbacks=${playbackCallbackCount.get()} targetFrames=${targetCount.get()} " +
            "uidMismatch=${mismatchCount.get()} invalidBuffer=${invalidBufferCount.get()} " +
            "scannedFrames=${scannedFrames.get()} firstNonzeroMonoMs=${firstNonzeroMs.get()} " +
            "firstEnergyMonoMs=${firstEnergyMs.get()}"

    // Reports only the first positive volume for the current agent uid, with how long after the
    // first nonzero and energetic PCM frames it arrived.
    fun onRemoteVolume(uid: Int, volume: Int) {
        if (uid != agentUid() || volume <= 0 || !firstVolume.compareAndSet(false, true)) return
        val nowMs = SystemClock.elapsedRealtime()
        report(
            "first_volume",
            "observedMonoMs=$nowMs uid=$uid volume=$volume " +
                "afterNonzeroMs=${delta(nowMs, firstNonzeroMs.get())} " +
                "afterEnergyMs=${delta(nowMs, firstEnergyMs.get())} ${snapshot()}"
        )
    }

    // Returns -1 when the first event has not happened. For example, nowMs 5300 with firstMs 5000
    // gives 300.
    private fun delta(nowMs: Long, firstMs: Long): Long =
        if (firstMs > 0L) nowMs - firstMs else -1L
}
