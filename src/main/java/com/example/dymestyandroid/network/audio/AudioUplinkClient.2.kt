package com.example.dymestyandroid.network.audio

import com.example.dymestyandroid.network.audio.session.ResumableAudioBuffer
import com.example.dymestyandroid.network.audio.session.TranslationSessionMessages
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Resume-attach path that validates a stream snapshot and re-aligns the uplink, along with
// small helpers for acknowledging frames, counting unacknowledged audio and checking gap filling.
class AudioUplinkClient(
    private val options: Options,
) {

    @Volatile
    private var inputThroughSample = 0L
    private var interruptedCodecTarget: AudioUplinkCodec? = null
    private var lastEndPayload: String? = null
    private var opusEncoder: OpusEncoderAdapter? = null

    @Volatile
    private var pendingSwitch: PendingSwitch? = null

    @Volatile
    private var sequence = 0L
    private val mutex = Mutex()
    private val codecSwitchMutex = Mutex()
    private val formatPending = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    private val detached = AtomicBoolean(false)
    private var codec: AudioUplinkCodec = AudioUplinkCodec.PCM
    private var codecEpoch = 0
    private val gapRetransmitThrough = AtomicLong(-1L)
    private val confirmedSequence = AtomicLong(-1L)
    private val gapFilling = AtomicBoolean(false)
    private val retainedSamples = AtomicLong(0L)
    private val unackedFrames = ArrayDeque<ResumableAudioBuffer.EncodedFrame>()

    suspend fun resumeAttach(snapshot: TranslationSessionMessages.StreamSnapshot) {
        codecSwitchMutex.withLock {
            check(!disposed.get()) { "disposed" }
            check(started.get()) { "not started" }
            check(!snapshot.failed) { "audio_snapshot_failed" }
            check(snapshot.streamIndex == options.streamIndex) { "audio_snapshot_stream_mismatch" }
            val receivedSequence = snapshot.receivedSequence
            // The server can only report a sequence between the last confirmed one and the last
            // one sent (sequence - 1). A value of -1 means nothing was received yet, which is
            // still valid while confirmedSequence is -1.
            check(receivedSequence >= confirmedSequence.get() && receivedSequence < sequence) {
                "audio_snapshot_sequence_mismatch"
            }

            // The server's input position must match the start of the first frame it has not received.
            val expectedInputThrough = synchronized(unackedFrames) {
                // If that frame is no longer queued, the server holds everything sent, so its
                // position must equal inputThroughSample.
                val nextFrame = unackedFrames.firstOrNull { it.sequence == receivedSequence + 1L }
                if (nextFrame != null) {
                    AudioUplinkFrameCodec.unpack(nextFrame.packet)?.startSample ?: inputThroughSample
                } else {
                    inputThroughSample
                }
            }
            if (snapshot.inputThroughSample != null) {
                check(snapshot.inputThroughSample == expectedInputThrough) { "audio_snapshot_input_mismatch" }
            }
            check(snapshot.decodedThroughSample == null || snapshot.decodedThroughSample <= expectedInputThrough) {
                "audio_snapshot_decoded_mismatch"
            }
            if (snapshot.dispatchedThroughSample != null) {
                // Positions must nest as dispatched <= decoded <= input. When decoded is absent,
                // dispatched is bounded by the expected input position.
                check(snapshot.dispatchedThroughSample <= (snapshot.decodedThroughSample ?: expectedInputThrough)) {
                    "audio_snapshot_dispatched_mismatch"
                }
            }

            val pending = pendingSwitch
            // A snapshot already carrying the new epoch and codec means the server applied the
            // switch. It is committed only if the server stopped exactly at the switch boundary
            // with every frame received.
            if (pending != null &&
                snapshot.codecEpoch == pending.newEpoch &&
                snapshot.codec.equals(pending.target.name, ignoreCase = true)
            ) {
                // The server already applied the pending codec switch; commit it locally.
                check(
                    snapshot.inputThroughSample == pending.boundary &&
                        receivedSequence == sequence - 1L &&
                        snapshot.pendingFormat == null &&
                        snapshot.formatState == "ACTIVE"
                ) { "audio_snapshot_format_mismatch" }
                // Locks are always taken as codecSwitchMutex, then mutex. Keep that order wherever
                // both are held.
                mutex.withLock { commitSwitch(pending) }
            } else {
                if (snapshot.codecEpoch != null) {
                    check(snapshot.codecEpoch == codecEpoch) { "audio_snapshot_epoch_mismatch" }
                }
                if (snapshot.codec != null) {
                    check(snapshot.codec.equals(codec.name, ignoreCase = true)) { "audio_snapshot_codec_mismatch" }
                }
                check(snapshot.pendingFormat == null) { "audio_snapshot_pending_format_mismatch" }
            }

            if (snapshot.preSkipSamples != null) {
                check(snapshot.preSkipSamples == (opusEncoder?.preSkipSamples ?: 0)) {
                    "audio_snapshot_preskip_mismatch"
                }
            }

            // A finished stream is only accepted once the end payload was sent, every frame was
            // received and nothing is queued. It is acknowledged without restarting the pump.
            if (snapshot.finished || snapshot.formatState == "FINISHED") {
                check(lastEndPayload != null && receivedSequence == sequence - 1L && queuedSampleCount() == 0) {
                    "audio_snapshot_finished_mismatch"
                }
                acknowledgeThrough(receivedSequence)
                finished.set(true)
                return@withLock
            }
            check(snapshot.formatState == null || snapshot.formatState == "ACTIVE") {
                "audio_snapshot_format_mismatch"
            }

            // Frames up to the server position are dropped before retransmitting the rest, so only
            // unreceived frames are resent.
            detached.set(false)
            acknowledgeThrough(receivedSequence)
            retransmitFromSequence(receivedSequence + 1L)
            // A switch cut off by the detach is finished after audio recovers: a pending switch is
            // completed, otherwise the interrupted target is retried.
            if (pendingSwitch != null || interruptedCodecTarget != null) {
                awaitAudioRecovery()
                if (pendingSwitch != null) {
                    completePendingSwitch()
                } else {
                    val target = interruptedCodecTarget
                    if (target != null) {
                        switchCodec(target)
                    }
                }
                formatPending.set(false)
            }
            startPump()
            Timber.tag("AudioUplink").i(
                "resumeAttach stream=" + options.streamIndex + " receivedSeq=" + receivedSequence +
                    " seq=" + sequence
            )
        }
    }

    @Synchronized
    fun acknowledgeThrough(receivedSequence: Long) {
        // Out-of-range values are ignored. -1 acknowledges nothing but is still accepted.
        if (receivedSequence < -1L || receivedSequence >= sequence) return
        // The confirmed position never moves backwards, even if an older acknowledgement arrives
        // late.
        confirmedSequence.updateAndGet { previous -> maxOf(previous, receivedSequence) }
        synchronized(unackedFrames) {
            // Removal from the front only covers every acknowledged frame if the queue holds
            // frames in ascending sequence order.
            while (unackedFrames.isNotEmpty() && unackedFrames.first().sequence <= receivedSequence) {
                val frame = unackedFrames.removeFirst()
                retainedSamples.addAndGet(-frame.sampleCount.toLong())
            }
        }
        val retransmitEnd = gapRetransmitThrough.get()
        // Gap filling ends once the acknowledgement reaches the last retransmitted sequence.
        if (gapFilling.get() && retransmitEnd >= 0L && receivedSequence >= retransmitEnd) {
            clearGapFilling(true, true)
        }
    }

    fun unackedFrameCount(): Int =
        synchronized(unackedFrames) { unackedFrames.size }

    // Unacknowledged audio duration at 16 kHz.
    private fun unackedAudioMs(): Double =
        synchronized(unackedFrames) {
            var samples = 0L
            for (frame in unackedFrames) {
                samples += frame.sampleCount.toLong()
            }
            // An empty queue gives 0.0. Example: 320 samples * 1000 / 16000 = 20 ms.
            samples * 1000.0 / 16000
        }

    fun hasUnackedFrame(sequence: Long): Boolean =
        synchronized(unackedFrames) { unackedFrames.any { it.sequence == sequence } }

    fun isGapFilling(): Boolean = gapFilling.get()

}
