/*
 * Decides, for one assistant turn at a time, when playback progress may be reported and when
 * playback may be declared complete, based on received and played 16-bit PCM frames. Callers start
 * a turn with beginTurn. They feed remote frames to onReceivePcmFrame and played frames to
 * onOutputPcmFrame, or to onLocalAudibleFrame when local flush mode is on. The expected audio
 * length comes from recordAssistantAudioEnd or bindCompletion. Every input updates shared counters
 * under one lock and re-checks the drain condition, so buffersDrained can turn true on whichever
 * input arrives last, while callers poll shouldSendProgress and isCompleteReady and confirm sends
 * with markProgressSent and markCompleteSent.
 */
package com.example.dymestyandroid.ai.realtime

import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Tracks received and played assistant PCM for a turn and decides when playback progress and
 * completion may be reported.
 *
 * Completion requires a bound playback token, observed output whose played duration covers the
 * expected assistant audio, and a sustained near-silent tail after it (buffers drained).
 */
class TurnPlaybackTracker(
    private val isOutputAudible: () -> Boolean = { true }
) {
    companion object {
        /**
         * Minimum advance in media time, in milliseconds, between two progress reports;
         * shouldSendProgress also requires 300 ms of wall time since the last send.
         */
        private const val PROGRESS_MIN_DELTA_MS = 200
        /** PCM energy threshold (RMS) for a frame to count as voiced. */
        private const val ENERGY_RMS_THRESHOLD = 100.0

        /** Consecutive near-silent output needed before buffers count as drained. */
        private const val DRAIN_NEAR_ZERO_MS = 120L
    }

    /** Identity of the tracked turn; absent values are null. */
    data class Identity(
        val generation: Long? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
    )

    // Single monitor for the microsecond counters and multi-field updates; the flags are atomics,
    // so single-flag getters such as completeAlreadySent read them without taking it.
    private val lock = Any()

    // Merged turn identity; beginTurn replaces it, while recordAssistantAudioEnd and
    // bindCompletion overlay only non-null values onto it.
    @Volatile private var identity = Identity()
    // Expected assistant audio length; while null, played and received durations are uncapped and
    // maybeDrainLocked never marks buffers drained.
    @Volatile private var audioDurationMs: Int? = null
    // Stored and reported only; frame durations use each frame's own samplesPerSec instead.
    @Volatile private var mediaSampleRateHz: Int? = null

    // Completion binding set by bindCompletion.
    @Volatile private var playbackToken: String? = null
    // Set only by bindCompletion with a non-blank token; isCompleteReady and shouldSendProgress
    // both return false until then.
    @Volatile private var completionBound: Boolean = false
    // Sequence range from the completion info, kept across rebinds when the new info omits it, and
    // exposed only through snapshot.
    @Volatile private var firstSequence: Int? = null
    @Volatile private var lastSequence: Int? = null

    /** Media duration of received remote PCM frames in this binding (microseconds). */
    private var receivedUs: Long = 0L

    /** Estimated media duration played so far (microseconds, capped by audioDurationMs). */
    private var playedUs: Long = 0L

    // speechStarted gates all counting, outputObserved marks the first voiced played frame,
    // outputEvidenceInterrupted freezes output counting and drain, and completeSent stops
    // progress.
    private val speechStarted = AtomicBoolean(false)
    private val outputObserved = AtomicBoolean(false)
    private val outputEvidenceInterrupted = AtomicBoolean(false)
    private val buffersDrained = AtomicBoolean(false)
    private val remoteStopped = AtomicBoolean(false)
    private val completeSent = AtomicBoolean(false)
    /**
     * When true, output PCM frames are ignored and playback is counted through
     * [onLocalAudibleFrame] instead.
     */
    private val audibleViaLocalFlush = AtomicBoolean(false)

    /** Consecutive media time of post-speech frames below energy threshold. */
    private var outputNearZeroUs: Long = 0L

    /** Played duration last reported as progress (-1 = never). */
    private var lastReportedPlayedMs: Int = -1

    /** Monotonic (elapsedRealtime) timestamp of the most recent progress send; 0 = never. */
    private var lastProgressSentAtMs: Long = 0L

    /** Reset all tracked state. */
    fun clear() {
        // Everything is reset here, including local flush mode, which beginTurn leaves untouched.
        synchronized(lock) {
            identity = Identity()
            audioDurationMs = null
            mediaSampleRateHz = null
            playbackToken = null
            completionBound = false
            firstSequence = null
            lastSequence = null
            receivedUs = 0L
            playedUs = 0L
            speechStarted.set(false)
            outputObserved.set(false)
            outputEvidenceInterrupted.set(false)
            buffersDrained.set(false)
            remoteStopped.set(false)
            completeSent.set(false)
            audibleViaLocalFlush.set(false)
            outputNearZeroUs = 0L
            // -1 lets the next shouldSendProgress return true as soon as any playback is counted.
            lastReportedPlayedMs = -1
            lastProgressSentAtMs = 0L
        }
    }

    /** Set whether playback is counted through [onLocalAudibleFrame] instead of output PCM frames. */
    fun setAudibleViaLocalFlush(active: Boolean) {
        // Switching modes does not reset played time or the silent tail, so counts from both
        // sources add up within one turn.
        audibleViaLocalFlush.set(active)
    }

    /** Whether playback is counted through [onLocalAudibleFrame]. */
    fun isAudibleViaLocalFlush(): Boolean = audibleViaLocalFlush.get()

    /**
     * Account a locally played audible frame: marks speech and output as started, advances the
     * played duration and resets the near-silent tail.
     */
    fun onLocalAudibleFrame(samplesPerChannel: Int, samplesPerSec: Int) {
        // Invalid sizes are dropped before locking, so they can never start speech.
        if (samplesPerChannel <= 0 || samplesPerSec <= 0) return
        synchronized(lock) {
            // Local frames start speech and mark output observed without any energy check, and
            // unlike onOutputPcmFrame they are not blocked by outputEvidenceInterrupted.
            if (!speechStarted.get()) {
                speechStarted.set(true)
            }
            outputObserved.set(true)
            // Example: 480 samples at 48000 Hz add 10000 µs.
            val frameUs = frameDurationUs(samplesPerChannel, samplesPerSec)
            playedUs += frameUs
            capPlayedLocked()
            // Local frames only reset the tail; it grows only from near-silent frames in
            // onOutputPcmFrame, so drain after local frames needs such output frames.
            outputNearZeroUs = 0L
            maybeDrainLocked()
        }
    }

    /**
     * Start a new turn and reset playback state. If the same turn (matching turn id, and response
     * id and epoch when given) is already speaking, only the identity and sample rate are updated.
     */
    fun beginTurn(
        epoch: Int? = null,
        turnId: String? = null,
        revision: Int? = null,
        responseId: String? = null,
        sampleRate: Int? = null,
    ) {
        synchronized(lock) {
            // The turn counts as the same only if speech already started and turnId matches; a
            // null responseId or epoch matches anything, so a repeated beginTurn for the playing
            // turn keeps all counters.
            val sameLifecycle =
                speechStarted.get() &&
                    turnId != null &&
                    turnId == identity.turnId &&
                    (responseId == null || responseId == identity.responseId) &&
                    (epoch == null || epoch == identity.epoch)
            if (sameLifecycle) {
                // A non-positive rate is ignored here, keeping the previous one.
                if (sampleRate != null && sampleRate > 0) mediaSampleRateHz = sampleRate
                identity = identity.copy(
                    epoch = epoch ?: identity.epoch,
                    turnId = turnId ?: identity.turnId,
                    revision = revision ?: identity.revision,
                    responseId = responseId ?: identity.responseId,
                )
                return
            }
            // Any other call, including one with a null turnId, starts fresh: generation becomes
            // null and all counters and flags below reset, but audibleViaLocalFlush stays as set.
            identity = Identity(
                epoch = epoch,
                turnId = turnId,
                revision = revision,
                responseId = responseId,
            )
            audioDurationMs = null
            mediaSampleRateHz = sampleRate?.takeIf { it > 0 }
            playbackToken = null
            completionBound = false
            firstSequence = null
            lastSequence = null
            receivedUs = 0L
            playedUs = 0L
            speechStarted.set(false)
            outputObserved.set(false)
            outputEvidenceInterrupted.set(false)
            buffersDrained.set(false)
            remoteStopped.set(false)
            completeSent.set(false)
            outputNearZeroUs = 0L
            lastReportedPlayedMs = -1
            lastProgressSentAtMs = 0L
        }
    }

    /** Record the expected assistant audio duration and merge the given identity values. */
    fun recordAssistantAudioEnd(
        epoch: Int? = null,
        turnId: String? = null,
        revision: Int? = null,
        responseId: String? = null,
        durationMs: Int? = null,
    ) {
        synchronized(lock) {
            // Null arguments keep the stored values; generation is never changed here.
            identity = identity.copy(
                epoch = epoch ?: identity.epoch,
                turnId = turnId ?: identity.turnId,
                revision = revision ?: identity.revision,
                responseId = responseId ?: identity.responseId,
            )
            // A null or negative duration updates identity only. A valid one re-caps and re-checks
            // drain at once, because played time may already exceed or reach it; for example, 1500
            // ms expected with 1700000 µs played caps playedUs to 1500000.
            if (durationMs != null && durationMs >= 0) {
                audioDurationMs = durationMs
                capPlayedLocked()
                maybeDrainLocked()
            }
        }
    }

    /** Bind this turn to a playback token, sequences, duration and optional identity. */
    fun bindCompletion(info: VoiceUiEvent.PlaybackCompletionInfo): Boolean {
        synchronized(lock) {
            // Surrounding whitespace is ignored, so " abc " rebinds the same token as "abc"; a
            // blank token changes nothing and returns false.
            val token = info.playbackToken.trim()
            if (token.isEmpty()) return false
            // Rebinding with the same token keeps completeSent, so completion is not reported
            // twice for that token.
            val rebinding = playbackToken == token
            playbackToken = token
            completionBound = true
            // Non-null info fields overwrite, null fields keep the current identity values.
            identity = Identity(
                generation = info.generation ?: identity.generation,
                epoch = info.epoch ?: identity.epoch,
                turnId = info.turnId ?: identity.turnId,
                revision = info.revision ?: identity.revision,
                responseId = info.responseId ?: identity.responseId,
            )
            // A negative duration is ignored, keeping any earlier value.
            info.audioDurationMs?.let { if (it >= 0) audioDurationMs = it }
            firstSequence = info.firstSequence ?: firstSequence
            lastSequence = info.lastSequence ?: lastSequence
            // A new token has never had completion sent for it.
            if (!rebinding) completeSent.set(false)
            // The duration may have just changed, so played time is re-capped and drain
            // re-evaluated.
            capPlayedLocked()
            maybeDrainLocked()
            return true
        }
    }

    /** Remote audio stopped. */
    fun onRemoteAudioStopped() {
        // Recorded for snapshot only; neither the completion check nor the progress check reads
        // it.
        synchronized(lock) { remoteStopped.set(true) }
    }

    /**
     * Remote audio frame (16-bit PCM). Speech starts with the first voiced frame; from then on
     * every frame adds to the received duration.
     *
     * @param uid the uid that produced the frame.
     * @param expectedUid remote uid this binding subscribed to.
     */
    fun onReceivePcmFrame(
        uid: Int,
        expectedUid: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
    ) {
        // Frames from another uid are dropped, as are all frames when expectedUid is not positive.
        if (expectedUid <= 0 || uid != expectedUid) return
        // Only 16-bit samples are decoded.
        if (bytesPerSample != 2 || samplesPerChannel <= 0 ||
            channels <= 0 || samplesPerSec <= 0 || buffer == null
        ) {
            return
        }
        // Little-endian samples are read with absolute gets, so the buffer position is untouched.
        val startPos = buffer.position()
        // Interleaved samples of all channels are scanned, limited to whole samples present; for
        // example, 2 channels of 480 samples with 1000 bytes remaining scans 500 samples.
        val sampleCount = (channels * samplesPerChannel)
            .coerceAtMost(buffer.remaining() / 2)
            .coerceAtLeast(0)
        if (sampleCount == 0) return
        var sumSq = 0L
        var peakAbs = 0
        for (i in 0 until sampleCount) {
            // Each sample is two bytes, low byte first: the low byte is masked to 0..255, the high
            // byte keeps its sign, and toShort restores the signed 16-bit value, so bytes 0x00,
            // 0x80 give -32768.
            val lo = buffer.get(startPos + 2 * i).toInt() and 0xFF
            val hi = buffer.get(startPos + 2 * i + 1).toInt()
            val sample = ((hi shl 8) or lo).toShort().toInt()
            val absSample = abs(sample)
            if (absSample > peakAbs) peakAbs = absSample
            // A single square reaches 2^30, so an Int sum would overflow after a few loud samples;
            // Long holds the total.
            sumSq += sample.toLong() * sample
        }
        val rms = sqrt(sumSq.toDouble() / sampleCount)
        // Voiced if RMS is at least 100 or any sample reaches 500 in magnitude, so a short loud
        // burst counts even when average energy is low.
        val voicedEnergy = rms >= ENERGY_RMS_THRESHOLD || peakAbs >= ENERGY_RMS_THRESHOLD.toInt() * 5

        synchronized(lock) {
            // Before speech starts, silent frames are neither counted nor start anything;
            // afterwards silent frames count too, so pauses inside speech add to received time.
            if (!speechStarted.get()) {
                if (!voicedEnergy) return
                speechStarted.set(true)
            }
            // Duration uses samples per channel, so the channel count does not change it; the
            // total is capped to the expected length when known.
            receivedUs += frameDurationUs(samplesPerChannel, samplesPerSec)
            capReceivedLocked()
        }
    }

    /** Alias for [onReceivePcmFrame]. */
    fun onPcmFrame(
        uid: Int,
        expectedUid: Int,
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
    ) {
        // Behaves exactly like onReceivePcmFrame.
        onReceivePcmFrame(
            uid,
            expectedUid,
            samplesPerChannel,
            bytesPerSample,
            channels,
            samplesPerSec,
            buffer,
        )
    }

    /**
     * Output PCM frame (16-bit PCM) after speech started. Output counts as observed from the first
     * voiced frame; afterwards every frame advances the played duration and near-silent frames
     * build up the tail used for drain detection.
     */
    fun onOutputPcmFrame(
        samplesPerChannel: Int,
        bytesPerSample: Int,
        channels: Int,
        samplesPerSec: Int,
        buffer: ByteBuffer?,
    ) {
        // There is no uid filter here, unlike onReceivePcmFrame; every played frame is considered.
        if (bytesPerSample != 2 || samplesPerChannel <= 0 || channels <= 0 || samplesPerSec <= 0) return
        if (buffer == null) return

        // Playback is counted through onLocalAudibleFrame in this mode.
        if (audibleViaLocalFlush.get()) return

        // An inaudible output route interrupts evidence and drops the frame; only a new-turn
        // beginTurn or clear lifts the interruption.
        if (!isOutputAudible()) {
            onOutputUnavailable()
            return
        }

        // Output before speech started is not counted at all.
        if (!speechStarted.get()) return

        val startPos = buffer.position()
        val sampleCount = (channels * samplesPerChannel)
            .coerceAtMost(buffer.remaining() / 2)
            .coerceAtLeast(0)
        if (sampleCount == 0) return
        var sumSq = 0L
        var peakAbs = 0
        for (i in 0 until sampleCount) {
            val lo = buffer.get(startPos + 2 * i).toInt() and 0xFF
            val hi = buffer.get(startPos + 2 * i + 1).toInt()
            val sample = ((hi shl 8) or lo).toShort().toInt()
            val absSample = abs(sample)
            if (absSample > peakAbs) peakAbs = absSample
            sumSq += sample.toLong() * sample
        }
        val rms = sqrt(sumSq.toDouble() / sampleCount)
        // The exact negation of the voiced test for received frames: RMS under 100 and every
        // sample under 500.
        val nearZero = rms < ENERGY_RMS_THRESHOLD && peakAbs < 500

        synchronized(lock) {
            // Once interrupted, output frames add no played time, tail or drain.
            if (outputEvidenceInterrupted.get()) return
            // Output is not observed until a voiced frame arrives.
            if (!outputObserved.get() && nearZero) return
            outputObserved.set(true)
            val frameUs = frameDurationUs(samplesPerChannel, samplesPerSec)
            playedUs += frameUs
            capPlayedLocked()
            // A voiced frame restarts the silent tail and each near-silent frame extends it, so
            // drain needs DRAIN_NEAR_ZERO_MS of unbroken near-silence; twelve 10 ms silent frames
            // reach 120000 µs.
            if (!nearZero) {
                outputNearZeroUs = 0L
            } else {
                outputNearZeroUs += frameUs
            }
            maybeDrainLocked()
        }
    }

    /**
     * Output became inaudible while speech was playing and not yet drained or completed: later
     * output frames no longer count as playback evidence.
     */
    fun onOutputUnavailable() {
        synchronized(lock) {
            // Applies only while speech is active and neither drained nor completed; afterwards an
            // inaudible route changes nothing.
            if (speechStarted.get() && !buffersDrained.get() && !completeSent.get()) {
                outputEvidenceInterrupted.set(true)
                outputNearZeroUs = 0L
            }
        }
    }

    // A copy of all state taken under one lock; played duration is in whole milliseconds,
    // truncated and clipped to the expected length.
    fun snapshot(): Snapshot = synchronized(lock) {
        Snapshot(
            identity = identity,
            playbackToken = playbackToken,
            audioDurationMs = audioDurationMs,
            mediaSampleRateHz = mediaSampleRateHz,
            receivedDurationMs = usToMs(receivedUs),
            playedDurationMs = playedMsLocked(),
            buffersDrained = buffersDrained.get(),
            remoteStopped = remoteStopped.get(),
            speechStarted = speechStarted.get(),
            outputObserved = outputObserved.get(),
            completeSent = completeSent.get(),
            completionBound = completionBound,
            firstSequence = firstSequence,
            lastSequence = lastSequence,
        )
    }

    /** True when speech started, output was observed and some playback was counted. */
    fun hasPlaybackRecord(): Boolean = speechStarted.get() && outputObserved.get() && playedUs > 0L

    /** Bound token + played duration reached + buffers drained. */
    fun isCompleteReady(): Boolean {
        val snap = snapshot()
        // Without a non-blank bound token, completion is never ready.
        if (!snap.completionBound || snap.playbackToken.isNullOrBlank()) return false
        if (!hasPlaybackRecord()) return false
        // With no expected duration completion is never ready; otherwise played time must reach it
        // and drain must have happened, so 3000 ms expected, 3000 ms played and drained gives
        // true.
        val duration = snap.audioDurationMs ?: return false
        return snap.playedDurationMs >= duration && snap.buffersDrained
    }

    /**
     * Whether a playback progress may be sent at [nowElapsedMs] (monotonic).
     * Requires a bound token + observed speech/output + progress that advanced enough in BOTH
     * media time and wall time since the last send; the first one is sent right away.
     */
    fun shouldSendProgress(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val snap = snapshot()
        if (!snap.completionBound || snap.playbackToken.isNullOrBlank()) return false
        // Progress stops once completion is marked sent.
        if (!snap.speechStarted || !snap.outputObserved || snap.completeSent) return false
        val played = snap.playedDurationMs
        if (played <= 0) return false
        val last = lastReportedPlayedMs
        // The first report is allowed as soon as one whole millisecond has played.
        if (last < 0) return true
        // Example: last report at 1000 ms; at 1150 ms played this returns false, and at 1250 ms it
        // still needs 300 ms since the last send on the monotonic clock.
        if (played - last < PROGRESS_MIN_DELTA_MS) return false
        return nowElapsedMs - lastProgressSentAtMs >= 300L
    }

    /** Record that a progress with [playedDurationMs] was sent now (monotonic). */
    fun markProgressSent(playedDurationMs: Int) {
        // Stores the caller's value, so the next delta is measured from what was actually sent.
        lastReportedPlayedMs = playedDurationMs
        lastProgressSentAtMs = SystemClock.elapsedRealtime()
    }

    /** Mark completion sent; suppress further progress. */
    fun markCompleteSent() {
        // The played duration at completion becomes the last reported value.
        completeSent.set(true)
        lastReportedPlayedMs = snapshot().playedDurationMs
    }

    /** Whether completion has been marked as sent. */
    fun completeAlreadySent(): Boolean = completeSent.get()

    private fun frameDurationUs(samplesPerChannel: Int, samplesPerSec: Int): Long {
        // Invalid input yields zero, so callers add nothing.
        if (samplesPerSec <= 0 || samplesPerChannel <= 0) return 0L
        // Samples per channel -> media time in microseconds.
        return samplesPerChannel * 1_000_000L / samplesPerSec
    }

    // Truncates to whole milliseconds; negative input becomes 0.
    private fun usToMs(us: Long): Int = (us / 1000L).toInt().coerceAtLeast(0)

    private fun playedMsLocked(): Int {
        val ms = usToMs(playedUs)
        val expected = audioDurationMs ?: return ms
        // Example: 2999999 µs with 2500 ms expected gives 2999, clipped to 2500.
        return ms.coerceIn(0, expected)
    }

    private fun capPlayedLocked() {
        val expected = audioDurationMs ?: return
        if (expected < 0) return
        // Converted in Long so long durations do not overflow.
        val cap = expected.toLong() * 1000L
        if (playedUs > cap) playedUs = cap
    }

    // Same cap as capPlayedLocked, applied to received time.
    private fun capReceivedLocked() {
        val expected = audioDurationMs ?: return
        if (expected < 0) return
        val cap = expected.toLong() * 1000L
        if (receivedUs > cap) receivedUs = cap
    }

    /**
     * Mark buffers drained once the played duration reaches the expected duration and output has
     * stayed near silent long enough, unless output evidence was interrupted.
     */
    private fun maybeDrainLocked() {
        if (outputEvidenceInterrupted.get()) return
        val expected = audioDurationMs ?: return
        // Example: 2000 ms expected, 2000 ms played, output observed and a 120000 µs tail give
        // drained; only beginTurn for a new turn or clear sets it back to false.
        if (playedMsLocked() >= expected && outputObserved.get() && outputNearZeroUs >= DRAIN_NEAR_ZERO_MS * 1000L) {
            buffersDrained.set(true)
        }
    }

    // Immutable view returned by snapshot, with durations in milliseconds.
    data class Snapshot(
        val identity: Identity,
        val playbackToken: String?,
        val audioDurationMs: Int?,
        val mediaSampleRateHz: Int?,
        val receivedDurationMs: Int,
        val playedDurationMs: Int,
        val buffersDrained: Boolean,
        val remoteStopped: Boolean,
        val speechStarted: Boolean,
        val outputObserved: Boolean,
        val completeSent: Boolean,
        val completionBound: Boolean,
        val firstSequence: Int? = null,
        val lastSequence: Int? = null,
    )
}
