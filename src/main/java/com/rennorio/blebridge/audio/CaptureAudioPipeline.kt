/*
 * start builds the recorder, encoder and muxer in that order and then hands them to one worker
 * thread; if any step throws, whatever was made is released and the exception is rethrown. The
 * worker reads under a lock it shares with pauseSoft and resumeSoft, scales the block and updates
 * the peak, feeds the encoder and drains its output into the muxer. The muxer is started only when
 * the encoder reports its output format. Clearing running makes the worker queue end-of-stream and
 * drain the last frames before it exits, and stop and release wait up to five seconds for that
 * before they touch the muxer.
 */
package com.rennorio.blebridge.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Records one segment file: PCM 16-bit from [AudioRecord] on the given audio source, multiplied by
 * [gain] (clipped to the 16-bit range), encoded to AAC-LC by [MediaCodec] and written as .m4a by
 * [MediaMuxer]. One worker thread reads, encodes and muxes. Presentation times count the samples
 * actually captured, so the time between [pauseSoft] and [resumeSoft] leaves no gap in the file.
 * [maxAmplitude] reports the loudest sample since its previous call, like
 * MediaRecorder.getMaxAmplitude. [stop] ends the stream and finishes the file; [release] frees
 * whatever is still held and may be called after [stop] or instead of it.
 */
class CaptureAudioPipeline(
    private val outFile: File,
    private val audioSource: Int,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val bitRate: Int,
    private val gain: Float,
) {
    private val tag = "CaptureAudioPipeline"

    /**
     * These four are set only after start succeeds; a non-null audioRecord is what marks the
     * pipeline as started.
     */
    private var audioRecord: AudioRecord? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var worker: Thread? = null

    /**
     * Track returned by addTrack when the encoder's format arrives; -1 until then.
     */
    private var trackIndex = -1
    /**
     * Set by the worker when it starts the muxer; stop and release read it to decide whether
     * muxer.stop may be called.
     */
    @Volatile private var muxerStarted = false
    /**
     * The worker loops while this is true; stop and release clear it to begin the end-of-stream
     * sequence.
     */
    @Volatile private var running = false
    @Volatile private var paused = false
    /**
     * Written by the worker after each block and reset to 0 by maxAmplitude on the caller's
     * thread.
     */
    @Volatile private var peak = 0
    /**
     * Counts 16-bit samples across all channels queued to the encoder; it drives presentation
     * time.
     */
    private var samplesCaptured = 0L
    /**
     * Keeps AudioRecord.stop and startRecording from running while the worker is inside read.
     */
    private val lock = Object()

    @SuppressLint("MissingPermission")
    fun start() {
        check(audioRecord == null) { "already started" }
        val channelMask = if (channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        // Holds at least 100 ms of audio: 16000 Hz mono gives 16000*1*2/10 = 3200 bytes unless the
        // platform minimum is larger; a negative error from getMinBufferSize loses to that figure.
        val bufSize = maxOf(minBuf, sampleRate * channelCount * 2 / 10)
        val record = AudioRecord(audioSource, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        check(record.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized (source=$audioSource)" }

        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
            // Sized to one full read; queuePcm still splits a read across buffers if the codec
            // hands out smaller ones.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufSize)
        }
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // Until the assignments after this block, the recorder and encoder exist only in locals,
        // so the catch must free them itself.
        try {
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            // Creates the folder first, because MediaMuxer cannot create a file in a missing
            // directory.
            outFile.parentFile?.mkdirs()
            muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Recording starts last, so no audio is captured unless the encoder and muxer are
            // ready.
            record.startRecording()
        } catch (t: Throwable) {
            runCatching { enc.release() }
            runCatching { record.release() }
            runCatching { muxer?.release() }
            muxer = null
            throw t
        }
        // Fields are set only on success, so audioRecord stays null after a failure and start can
        // be called again.
        audioRecord = record
        codec = enc
        running = true
        paused = false
        // Started after running is set; otherwise the loop would exit at once.
        worker = Thread({ loop(bufSize) }, "CaptureAudioPipeline").also { it.start() }
        Timber.tag(tag).i("start file=${outFile.name} src=$audioSource rate=$sampleRate ch=$channelCount gain=$gain")
    }

    /** Stops reading the microphone but keeps the encoder and the file open. */
    fun pauseSoft() {
        val record = checkNotNull(audioRecord) { "not started" }
        // Setting paused first makes the worker skip its next read; the lock waits out any read in
        // progress.
        synchronized(lock) {
            paused = true
            record.stop()
        }
        Timber.tag(tag).i("pauseSoft file=${outFile.name}")
    }

    /** Starts reading the microphone again into the same file. */
    fun resumeSoft() {
        val record = checkNotNull(audioRecord) { "not started" }
        synchronized(lock) {
            // Recording restarts before paused is cleared, so the worker never reads from a
            // stopped recorder.
            record.startRecording()
            paused = false
        }
        Timber.tag(tag).i("resumeSoft file=${outFile.name}")
    }

    /** Loudest absolute 16-bit sample since the previous call (0..32767). */
    fun maxAmplitude(): Int {
        val p = peak
        peak = 0
        return p
    }

    /** Ends the stream and finishes the .m4a file. */
    fun stop() {
        // A second stop, or a stop before start, returns at once.
        if (!running) return
        running = false
        // The worker may spend up to 3 s draining end-of-stream; the join allows 5 s before moving
        // on.
        worker?.join(5_000)
        worker = null
        // Only the recorder is stopped here; the codec and muxer are freed by release.
        runCatching { audioRecord?.stop() }
        val m = muxer
        // If the encoder never reported a format, the muxer never started, and MediaMuxer.stop
        // throws when it has not started.
        if (m != null && muxerStarted) {
            m.stop()
            muxerStarted = false
        }
        Timber.tag(tag).i("stop file=${outFile.name} samples=$samplesCaptured size=${outFile.length()}")
    }

    fun release() {
        // Handles release without a prior stop: the worker is ended the same way, and the
        // muxer.stop below then finishes the file.
        if (running) {
            running = false
            worker?.join(5_000)
            worker = null
        }
        // Each free is wrapped on its own so one failure does not stop the rest from being freed.
        runCatching { audioRecord?.release() }
        audioRecord = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { if (muxerStarted) muxer?.stop() }
        muxerStarted = false
        runCatching { muxer?.release() }
        muxer = null
    }

    private fun loop(bufSize: Int) {
        // Half of bufSize, because each short is two bytes.
        val pcm = ShortArray(bufSize / 2)
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                val n = synchronized(lock) {
                    // A paused or missing recorder gives 0, and the loop then sleeps 10 ms instead
                    // of spinning.
                    if (paused) 0 else audioRecord?.read(pcm, 0, pcm.size) ?: 0
                }
                if (n > 0) {
                    applyGain(pcm, n)
                    queuePcm(pcm, n, endOfStream = false)
                } else {
                    Thread.sleep(10)
                }
                // Drained on every pass without waiting, so encoded output keeps reaching the file
                // even while paused.
                drain(info, endOfStream = false)
            }
            // After running is cleared, an empty buffer flagged end-of-stream is queued, and the
            // final drain waits for the encoder to pass that flag back.
            queuePcm(pcm, 0, endOfStream = true)
            drain(info, endOfStream = true)
        } catch (t: Throwable) {
            Timber.tag(tag).e(t, "capture loop failed: ${t.message}")
        }
    }

    private fun applyGain(pcm: ShortArray, n: Int) {
        var localPeak = peak
        for (i in 0 until n) {
            // Example: gain 2.0 turns 20000 into 40000, clipped to 32767, and -20000 into -40000,
            // clipped to -32768.
            val v = (pcm[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i] = v.toShort()
            // abs(-32768) is 32768, so it is capped to keep the peak within 0..32767.
            val a = abs(v).coerceAtMost(Short.MAX_VALUE.toInt())
            if (a > localPeak) localPeak = a
        }
        // The scan starts from the current peak, so the value is the maximum since the last
        // maxAmplitude call, not just this block's.
        peak = localPeak
    }

    private fun queuePcm(pcm: ShortArray, n: Int, endOfStream: Boolean) {
        val enc = codec ?: return
        var offset = 0
        do {
            // Waits up to 10 ms for a free input buffer.
            val index = enc.dequeueInputBuffer(10_000)
            if (index < 0) {
                // Ordinary data is dropped once stopping begins, but the end-of-stream buffer
                // keeps retrying.
                if (!running && !endOfStream) return
                continue
            }
            val buf = checkNotNull(enc.getInputBuffer(index))
            buf.clear()
            // Codec input is raw PCM in the platform byte order, the same order AudioRecord fills
            // the shorts in.
            buf.order(ByteOrder.nativeOrder())
            // Copies as many samples as fit and sends the rest in further buffers; with n = 0 the
            // body runs once and sends an empty buffer.
            val count = minOf(n - offset, buf.remaining() / 2)
            for (i in 0 until count) buf.putShort(pcm[offset + i])
            // Time of this buffer's first sample: 48000 samples captured at 16000 Hz stereo gives
            // 48000*1000000/32000 = 1500000 µs.
            val ptsUs = samplesCaptured * 1_000_000L / (sampleRate.toLong() * channelCount)
            samplesCaptured += count
            offset += count
            // Only the last piece of the final call carries the end-of-stream flag.
            val flags = if (endOfStream && offset >= n) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            enc.queueInputBuffer(index, 0, count * 2, ptsUs, flags)
        } while (offset < n)
    }

    private fun drain(info: MediaCodec.BufferInfo, endOfStream: Boolean) {
        val enc = codec ?: return
        val m = muxer ?: return
        // Normal passes poll without blocking and return when nothing is ready; the end-of-stream
        // pass may keep trying for up to 3 s in total.
        val deadline = System.currentTimeMillis() + if (endOfStream) 3_000L else 0L
        while (true) {
            val index = enc.dequeueOutputBuffer(info, if (endOfStream) 10_000 else 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream || System.currentTimeMillis() > deadline) return
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer starts once, on the first format change; output that arrives
                    // before that is released unwritten.
                    if (!muxerStarted) {
                        trackIndex = m.addTrack(enc.outputFormat)
                        m.start()
                        muxerStarted = true
                    }
                }
                index >= 0 -> {
                    val out = enc.getOutputBuffer(index)
                    // Codec-config data is already in the output format given to addTrack, so it
                    // is not written as a sample.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (out != null && info.size > 0 && !isConfig && muxerStarted) {
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        m.writeSampleData(trackIndex, out, info)
                    }
                    enc.releaseOutputBuffer(index, false)
                    // Returns once the end-of-stream buffer comes out, after it has been written.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }
}
