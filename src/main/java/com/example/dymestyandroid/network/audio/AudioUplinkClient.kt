/*
 * Streams 16 kHz mono PCM16 audio from a local queue to a WebSocket as sequenced binary frames,
 * sent either as raw little-endian PCM or as Opus, and runs the JSON control exchanges around
 * them. Callers push samples with pushPcm or pushPcmBytes. A 20 ms pump coroutine then takes
 * 320-sample frames from pcmQueue under mutex, packs each with a sequence number, codec epoch and
 * start sample, and sends it, optionally keeping every frame until the server acknowledges it.
 * Incoming status text goes through onTextMessage, which advances acknowledgements, triggers gap
 * retransmission and completes the single pending control request that negotiation, codec switches
 * and END wait on. start or negotiateOnly must run before audio is accepted; detachForReconnect,
 * rebind and resumeAttach carry the stream across a new socket, and finish or dispose end it,
 * while codec switches are serialized by codecSwitchMutex and committed only once the server
 * reports the new epoch.
 */
package com.example.dymestyandroid.network.audio

import com.example.dymestyandroid.network.audio.session.ResumableAudioBuffer
import com.example.dymestyandroid.network.audio.session.TranslationSessionMessages
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import okhttp3.WebSocket
import okio.ByteString
import timber.log.Timber

/**
 * Audio uplink for one OkHttp [WebSocket]. Handles stream negotiation, PCM/Opus streaming,
 * and [endAction] (`single_translate_end` or `multi_translate_end`).
 */
class AudioUplinkClient(
    ws: WebSocket,
    private val scope: CoroutineScope,
    private val options: Options,
) {

    /**
     * Shared constants and pure helpers; times are milliseconds and sample counts assume 16 kHz
     * mono.
     */
    companion object {
        private const val TAG = "AudioUplink"
        private const val DIAG_TAG = "TranslationAudio"
        /**
         * One FRAME_SAMPLES frame of 320 samples per 20 ms tick keeps the pump at realtime for 16
         * kHz audio.
         */
        private const val PUMP_INTERVAL_MS = 20L
        /**
         * Public catch-up thresholds in milliseconds of local audio. pacedFramesBudget reads the
         * file-level CATCH_UP_* constants, which carry the same 200/80 values, and
         * canCatchUpNetwork uses CATCHUP_STOP_UNACKED_MS to refuse extra frames once a full second
         * is unacknowledged.
         */
        const val CATCHUP_ENTER_LOCAL_MS = 200.0
        const val CATCHUP_EXIT_LOCAL_MS = 80.0
        const val CATCHUP_STOP_UNACKED_MS = 1000.0
        /**
         * With a 20 ms interval, five ticks means the pump resets its schedule once it has fallen
         * 100 ms or more behind.
         */
        private const val PUMP_CATCHUP_RESET_TICKS = 5L
        private const val SAMPLE_RATE_HZ = 16_000
        /** PCM16 is 2 bytes/sample = 32 bytes/ms at 16 kHz. */
        private const val PCM16_BYTES_PER_MS = 32.0
        /** ≈20ms frame. */
        const val FRAME_SAMPLES = 320
        /** Cap on unacked frames before a flush defers or waits for capacity. */
        private const val MAX_UNACKED_FRAMES = 500
        /**
         * 1,600 samples is 100 ms of audio; smaller backlogs are not logged.
         */
        private const val PCM_BACKLOG_LOG_THRESHOLD_SAMPLES = 1_600
        private const val PCM_BACKLOG_LOG_INTERVAL_MS = 2_000L
        /**
         * Upper bound on silent Opus frames per emitOpusPadding call: 7 × 320 = 2,240 samples, or
         * 140 ms.
         */
        private const val MAX_PADDING = 7

        /**
         * Lives in the companion, so message ids from every client instance in the process draw on
         * one counter.
         */
        private val messageSeq = AtomicLong(0L)

        /**
         * Minimum gap between drop-oldest warnings in pushPcm.
         */
        private const val PCM_OVERFLOW_WARN_INTERVAL_MS = 5_000L

        /** 判断错误码是否表示可恢复的音频序号缺口。 */
        fun isRecoverableAudioGap(errorCode: String?): Boolean {
            val code = errorCode.orEmpty()
            // Null becomes empty and matches nothing. Example: "opus_sequence_gap" matches through
            // the suffix, but "gap" alone does not.
            return code == "audio_sequence_gap" || code == "sequence_gap" || code.endsWith("_sequence_gap")
        }

        /**
         * 计算泵到下一拍需等待的毫秒数：未到点返回剩余时间；落后不足 resetAfterTicks 拍返回 0 立即补发；
         * 落后达到或超过该拍数返回 -1。
         */
        internal fun computePumpSleepMs(
            nextTickMs: Long,
            nowMs: Long,
            intervalMs: Long = PUMP_INTERVAL_MS,
            resetAfterTicks: Long = PUMP_CATCHUP_RESET_TICKS,
        ): Long {
            // Worked with the defaults (20 ms, 5 ticks): next=1,020 and now=1,000 give 20 ms to
            // sleep; next=1,000 and now=1,050 give lag -50 and return 0; now=1,100 gives lag -100,
            // which reaches -20 × 5 and returns -1.
            val lag = nextTickMs - nowMs
            return if (lag > 0) lag
            else if (lag <= -intervalMs * resetAfterTicks) -1L  // 落后过多，需重置节拍
            else 0L  // 略有落后，立即补发
        }
    }

    /** Multi vs single session disambiguator baked into protocol action names (`multi_translate_*`). */
    fun isMulti(): Boolean = options.businessAction == "multi_translate"

    /**
     * Recomputed from businessAction on each read and used as the END action in finish.
     */
    val endAction: String
        get() = if (isMulti()) "multi_translate_end" else "single_translate_end"

    /**
     * Holds the current socket; rebind swaps it after a reconnect, so every send and queueSize
     * read goes to the newest socket.
     */
    private val wsRef = AtomicReference(ws)
    /**
     * Serializes frame emission and the state it advances (sequence, inputThroughSample, encoder
     * counters) between the pump, finish, codec switching and gap retransmission.
     */
    private val mutex = Mutex()

    /** Serializes codec switches. */
    private val codecSwitchMutex = Mutex()

    /**
     * Clock time of the last failed automatic switch; 0 means none, which maybeStartSetCodec
     * treats as no cooldown.
     */
    private val lastFormatFailAt = AtomicLong(0L)

    /**
     * Samples waiting to be framed; every access synchronizes on the deque itself.
     */
    private val pcmQueue = ArrayDeque<Short>()
    /**
     * Sequence number the next frame will carry; the last emitted frame is sequence - 1, so 0
     * means nothing has been framed yet.
     */
    @Volatile private var sequence: Long = 0L
    /**
     * Real (non-padding) samples framed so far. Each frame's startSample is the value before that
     * frame, and padding frames leave it unchanged.
     */
    @Volatile private var inputThroughSample: Long = 0L
    /**
     * Highest sequence the server has acknowledged; -1 means none. acknowledgeThrough only ever
     * raises it.
     */
    private val confirmedSequence = AtomicLong(-1L)

    private var codec: AudioUplinkCodec = AudioUplinkCodec.PCM

    /**
     * Mirrors codec for observers and is written alongside it in resetFreshSessionState and
     * commitSwitch.
     */
    private val _codecState = MutableStateFlow(AudioUplinkCodec.PCM)
    val codecState: StateFlow<AudioUplinkCodec> = _codecState.asStateFlow()
    /**
     * Starts at 1 and goes up by one on each committed switch; it is stamped into every frame and
     * into the format message.
     */
    private var codecEpoch: Int = 1
    /**
     * Last sequence a gap retransmission covers, or -1 while it is unknown or idle.
     * acknowledgeThrough ends gap filling once an ack reaches it.
     */
    private val gapRetransmitThrough = AtomicLong(-1L)
    /**
     * While true, the pump holds back normal frames, catch-up is refused and updateNetwork ignores
     * metrics.
     */
    private val gapFilling = AtomicBoolean(false)
    /**
     * Target of a switch that began but has not committed. When it survives a failure, finish
     * refuses to end and resumeAttach retries the switch.
     */
    private var interruptedCodecTarget: AudioUplinkCodec? = null
    /**
     * Samples fed to the current Opus encoder, zero padding included; emitOpusPadding compares it
     * with segmentRealInput.
     */
    private var opusFedSamples: Long = 0L

    /**
     * Catch-up hysteresis flag plus a token bucket of extra milliseconds earned since
     * lastCatchUpEarnMs; null means the bucket has not started timing.
     */
    private var catchUpActive: Boolean = false
    private var catchUpExtraBudgetMs: Double = 0.0
    private var lastCatchUpEarnMs: Long? = null
    private var pumpJob: Job? = null
    private var retransmitJob: Job? = null
    /**
     * Completes when a gap retransmission has been acknowledged through its end;
     * awaitAudioRecovery waits on it.
     */
    @Volatile private var gapRecovery: CompletableDeferred<Unit>? = null
    /**
     * detached blocks all sends and stops the pump; formatPending holds back the pump's normal
     * frames while a switch is negotiated.
     */
    private val detached = AtomicBoolean(false)
    private val formatPending = AtomicBoolean(false)
    /**
     * Real samples given to the current Opus segment; reset on each committed switch.
     */
    private var segmentRealInput: Long = 0L
    /**
     * Set after a partial or padding Opus frame. From then on, emitPcmOrOpusFrame rejects Opus
     * frames that carry real samples until a switch commits.
     */
    private var shortTailSeen: Boolean = false
    private var setCodecJob: Job? = null
    /**
     * Lifecycle flags. start and dispose each flip their flag only once, and finished also makes
     * pushPcm drop new samples.
     */
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)

    /**
     * The END message is kept after its first send, so finish and retryEndIfNeeded resend the
     * identical payload instead of encoding again.
     */
    private var lastEndMessageId: String? = null
    private var lastEndPayload: String? = null
    private var opusEncoder: OpusEncoderAdapter? = null

    /**
     * Only one control request is outstanding at a time; awaitControl replaces it and
     * onTextMessage completes it.
     */
    private var pendingControl: PendingControl? = null

    /**
     * Set during switches and during the policy's early hold; it gates the pump only when frames
     * are not ack-tracked.
     */
    private val earlyHoldDrain = AtomicBoolean(false)

    /**
     * Decides early hold and automatic codec changes from the metrics passed to updateNetwork.
     */
    private val policy = AudioUplinkNetworkPolicy()

    /**
     * Congestion flag from the last updateNetwork call; when set, a switch skips the format gate.
     */
    private val lastCongested = AtomicBoolean(false)

    private val lastPcmOverflowWarnAt = AtomicLong(0L)

    /**
     * Backlog logging is rate-limited by the timestamp; the elevated flag lets one "cleared" line
     * follow a run of backlog lines.
     */
    private val lastPcmBacklogLogAt = AtomicLong(0L)
    private val pcmBacklogWasElevated = AtomicBoolean(false)
    /**
     * In tracked mode, real samples held locally: those queued in pcmQueue plus those in
     * unacknowledged frames. pushPcm adds to it, and acks or discards remove from it.
     */
    private val retainedSamples = AtomicLong(0L)
    /**
     * Latched once set; from then on pushPcm drops everything.
     */
    private val bufferOverflow = AtomicBoolean(false)
    /**
     * Sample cap. It starts at maxQueuedSamples and updateBufferLimit changes it; it is compared
     * with retainedSamples in tracked mode and with the queue size otherwise.
     */
    @Volatile private var bufferLimitSamples = options.maxQueuedSamples
    /**
     * Sent frames kept for retransmission in ascending sequence order; acknowledgeThrough trims
     * them from the front.
     */
    private val unackedFrames = ArrayDeque<ResumableAudioBuffer.EncodedFrame>()

    fun connectionGeneration(): Long = options.connectionGeneration

    fun currentSequence(): Long = sequence

    fun currentInputThroughSample(): Long = inputThroughSample

    fun currentCodecEpoch(): Int = codecEpoch

    val isPcmTransport: Boolean
        get() = codec == AudioUplinkCodec.PCM
    val isDetached: Boolean
        get() = detached.get()

    /**
     * Takes the pcmQueue lock, so the size agrees with concurrent pushes and framing.
     */
    fun queuedSampleCount(): Int = synchronized(pcmQueue) { pcmQueue.size }

    fun maxQueuedSamples(): Int = bufferLimitSamples

    /**
     * Sets the sample limit from a duration clamped to 20ms..10s. With frame tracking, an already
     * exceeded limit is reported as a buffer overflow.
     */
    fun updateBufferLimit(maxBufferedAudioMs: Long) {
        // Example: 500 ms gives 500 × 16,000 / 1,000 = 8,000 samples; 5 ms clamps to 20 ms (320
        // samples) and 60 s clamps to 10 s (160,000 samples).
        bufferLimitSamples = (maxBufferedAudioMs.coerceIn(20L, 10_000L) * SAMPLE_RATE_HZ / 1_000L).toInt()
        // Only tracked mode checks here; in untracked mode pushPcm trims the queue against
        // options.maxQueuedSamples instead.
        if (options.trackUnackedFrames && retainedSamples.get() > bufferLimitSamples) {
            reportBufferOverflow()
        }
    }

    private fun reportBufferOverflow() {
        // The compare-and-set reports an overflow once, even if pushPcm and updateBufferLimit
        // race.
        if (!bufferOverflow.compareAndSet(false, true)) return
        // Detaching first stops the pump and further sends before the error reaches onError.
        detachForReconnect()
        options.onError?.invoke(IllegalStateException("audio_buffer_overflow"))
    }

    fun availableQueueCapacity(): Int {
        // Example: a limit of 32,000 with 30,000 used leaves 2,000; usage above the limit yields
        // 0, never a negative value.
        val used = if (options.trackUnackedFrames) {
            retainedSamples.get().toInt()
        } else {
            queuedSampleCount()
        }
        return (bufferLimitSamples - used).coerceAtLeast(0)
    }


    /**
     * Pending audio in ms. With frame tracking this is the retained audio; otherwise the local PCM
     * queue plus the bytes still in OkHttp's send queue (`WebSocket.queueSize()`).
     */
    fun pendingAudioMs(): Double {
        if (options.trackUnackedFrames) {
            // Example: 8,000 retained samples is 500 ms.
            return retainedSamples.get().coerceAtLeast(0L) * 1_000.0 / SAMPLE_RATE_HZ
        }
        val localMs = queuedSampleCount() * 1_000.0 / SAMPLE_RATE_HZ
        // A failing queueSize read counts as 0. Example: 1,600 local samples (100 ms) plus 3,200
        // socket bytes at 32 bytes/ms (100 ms) give 200 ms.
        val socketBytes = runCatching { wsRef.get().queueSize() }.getOrDefault(0L)
        return localMs + socketBytes.coerceAtLeast(0L) / PCM16_BYTES_PER_MS
    }

    /**
     * A switch whose format message may already be sent but is not yet confirmed. It is kept
     * across a detach so resumeAttach can commit or resend it.
     */
    @Volatile private var pendingSwitch: PendingSwitch? = null

    fun rebind(ws: WebSocket) {
        // Only replaces the socket; the client stays detached until negotiateOnly or resumeAttach
        // clears the flag.
        wsRef.set(ws)
    }

    /**
     * Marks the client detached from its socket: stops gap filling and the pump, cancels a pending
     * codec switch and control request, and resets the early-hold state.
     */
    fun detachForReconnect() {
        // Set first, so sendText and sendBinary refuse at once while the rest is torn down.
        detached.set(true)
        // Cancels any gap recovery and its job, so callers waiting in awaitAudioRecovery wake with
        // cancellation.
        clearGapFilling(true)
        stopPump()
        setCodecJob?.cancel()
        earlyHoldDrain.set(false)
        policy.onEarlyHoldChanged(false)
        policy.onTransportInterrupted()
        // A control awaiter blocked on this request fails with cancellation instead of waiting for
        // its timeout.
        pendingControl?.deferred?.cancel()
        pendingControl = null
    }

    suspend fun start() {
        // A second call throws IllegalStateException; negotiateOnly is the path for negotiating
        // again.
        check(started.compareAndSet(false, true)) { "AudioUplinkClient.start already called" }
        if (disposed.get()) error("disposed")

        // Reset before negotiating, so the first frame afterwards carries sequence 0, start sample
        // 0, epoch 1 and PCM.
        resetFreshSessionState()

        doNegotiate()
        // Reached only if negotiation succeeded; a negotiation failure throws before the pump
        // starts.
        startPump()
        Timber.tag(TAG).i("started stream=${options.streamIndex} gen=${options.connectionGeneration}")
    }

    /**
     * Negotiates and starts the pump; usable without [start] and after [detachForReconnect].
     * Session state is reset only on the first start.
     */
    suspend fun negotiateOnly() {
        if (disposed.get()) error("disposed")
        // Only the first start resets state. Later calls keep sequence, epoch and unacked frames,
        // so numbering continues across the reconnect.
        if (started.compareAndSet(false, true)) {
            resetFreshSessionState()
        }
        // Must be cleared before negotiating, because sendText refuses while detached.
        detached.set(false)
        doNegotiate()
        startPump()
    }

    /** Resets transport bookkeeping for a new session. */
    private fun resetFreshSessionState() {
        codec = AudioUplinkCodec.PCM
        _codecState.value = AudioUplinkCodec.PCM
        codecEpoch = 1
        sequence = 0L
        inputThroughSample = 0L
        confirmedSequence.set(-1L)
        policy.reset(AudioUplinkCodec.PCM)
    }

    private suspend fun doNegotiate() {
        // The id is embedded in the request; onTextMessage matches the reply by this id and the
        // event "negotiated".
        val msgId = nextMessageId("neg")
        val payload =
            AudioUplinkMessages.buildNegotiate(
                messageId = msgId,
                businessAction = options.businessAction,
                lang = options.lang,
                sourceLang = options.sourceLang,
                targetLang = options.targetLang,
                streamIndex = options.streamIndex,
                transport = options.transport,
            )
        // Waits controlTimeoutMs; a timeout throws out of start or negotiateOnly before the pump
        // starts.
        val status = awaitControl(msgId, "negotiated") { sendText(payload) }
        // Only protocol version 2 with the transport that was requested is accepted; anything else
        // goes to onError and is thrown.
        if (status.protocolVersion != 2 || status.transport != options.transport) {
            val err = IllegalStateException(
                "negotiate mismatch protocol=${status.protocolVersion} transport=${status.transport}",
            )
            options.onError?.invoke(err)
            throw err
        }
    }

    // Resume-attach path that validates a stream snapshot and re-aligns the uplink, along with
    // small helpers for acknowledging frames, counting unacknowledged audio and checking gap filling.
    suspend fun resumeAttach(snapshot: TranslationSessionMessages.StreamSnapshot) {
        // Holding codecSwitchMutex stops setCodec from starting a switch while the snapshot is
        // checked and the uplink is re-aligned.
        codecSwitchMutex.withLock {
            check(!disposed.get()) { "disposed" }
            check(started.get()) { "not started" }
            check(!snapshot.failed) { "audio_snapshot_failed" }
            check(snapshot.streamIndex == options.streamIndex) { "audio_snapshot_stream_mismatch" }
            val receivedSequence = snapshot.receivedSequence
            // The server's position must lie between what it already acknowledged and the last
            // frame sent. Example: confirmed 4 and sequence 10 allow received values 4 through 9.
            check(receivedSequence >= confirmedSequence.get() && receivedSequence < sequence) {
                "audio_snapshot_sequence_mismatch"
            }

            // The server's input position must match the start of the first frame it has not received.
            val expectedInputThrough = synchronized(unackedFrames) {
                // Example: with frames 7 to 9 retained and received 6, frame 7's startSample is
                // expected. When no such frame is retained, or its packet does not unpack,
                // inputThroughSample is used.
                val nextFrame = unackedFrames.firstOrNull { it.sequence == receivedSequence + 1L }
                if (nextFrame != null) {
                    AudioUplinkFrameCodec.unpack(nextFrame.packet)?.startSample ?: inputThroughSample
                } else {
                    inputThroughSample
                }
            }
            // Null snapshot fields skip their check; present values must match exactly.
            if (snapshot.inputThroughSample != null) {
                check(snapshot.inputThroughSample == expectedInputThrough) { "audio_snapshot_input_mismatch" }
            }
            // Decoded and dispatched positions may lag the input but never pass it: dispatched ≤
            // decoded ≤ expected input.
            check(snapshot.decodedThroughSample == null || snapshot.decodedThroughSample <= expectedInputThrough) {
                "audio_snapshot_decoded_mismatch"
            }
            if (snapshot.dispatchedThroughSample != null) {
                check(snapshot.dispatchedThroughSample <= (snapshot.decodedThroughSample ?: expectedInputThrough)) {
                    "audio_snapshot_dispatched_mismatch"
                }
            }

            val pending = pendingSwitch
            // The staged switch counts as applied when the snapshot shows its new epoch and codec.
            // The server must then have received every frame, sit exactly at the switch boundary
            // and have no format pending.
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
                // commitSwitch replaces the encoder and codec, so it runs under mutex like every
                // other change to emission state.
                mutex.withLock { commitSwitch(pending) }
            } else {
                // Otherwise the server must still be on the current epoch and codec, with no
                // format pending.
                if (snapshot.codecEpoch != null) {
                    check(snapshot.codecEpoch == codecEpoch) { "audio_snapshot_epoch_mismatch" }
                }
                if (snapshot.codec != null) {
                    check(snapshot.codec.equals(codec.name, ignoreCase = true)) { "audio_snapshot_codec_mismatch" }
                }
                check(snapshot.pendingFormat == null) { "audio_snapshot_pending_format_mismatch" }
            }

            // The server's pre-skip must equal the active encoder's, which is 0 for PCM.
            if (snapshot.preSkipSamples != null) {
                check(snapshot.preSkipSamples == (opusEncoder?.preSkipSamples ?: 0)) {
                    "audio_snapshot_preskip_mismatch"
                }
            }

            // When the server reports the stream already finished, END must have been sent, every
            // frame received and nothing queued. The client then acks and marks itself finished
            // without restarting the pump.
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

            // Cleared before retransmitting, because retransmitFromSequence and the send helpers
            // do nothing while detached.
            detached.set(false)
            acknowledgeThrough(receivedSequence)
            // Replays frames after the server's position; the recovery this starts is awaited
            // below before any switch resumes.
            retransmitFromSequence(receivedSequence + 1L)
            // A switch cut off by the detach is finished after recovery: the staged one is resent,
            // otherwise the switch restarts from the remembered target.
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
                // Releases the pump for normal frames again.
                formatPending.set(false)
            }
            // startPump cancels any earlier pump job first.
            startPump()
            Timber.tag("AudioUplink").i(
                "resumeAttach stream=" + options.streamIndex + " receivedSeq=" + receivedSequence +
                    " seq=" + sequence
            )
        }
    }

    @Synchronized
    fun acknowledgeThrough(receivedSequence: Long) {
        // Acks below -1, or at or beyond the next sequence, name frames that do not exist and are
        // ignored. Example: with sequence 10, an ack of 10 is dropped.
        if (receivedSequence < -1L || receivedSequence >= sequence) return
        // Late or duplicate acks never move the confirmed position back.
        confirmedSequence.updateAndGet { previous -> maxOf(previous, receivedSequence) }
        synchronized(unackedFrames) {
            // Example: frames 3 to 6 retained and an ack of 4 remove frames 3 and 4 and release
            // their sample counts from retainedSamples.
            while (unackedFrames.isNotEmpty() && unackedFrames.first().sequence <= receivedSequence) {
                val frame = unackedFrames.removeFirst()
                retainedSamples.addAndGet(-frame.sampleCount.toLong())
            }
        }
        val retransmitEnd = gapRetransmitThrough.get()
        // An ack reaching the end of the replayed range completes the recovery normally.
        if (gapFilling.get() && retransmitEnd >= 0L && receivedSequence >= retransmitEnd) {
            clearGapFilling(true, true)
        }
    }

    fun unackedFrameCount(): Int =
        synchronized(unackedFrames) { unackedFrames.size }

    // Unacknowledged audio duration at 16 kHz.
    private fun unackedAudioMs(): Double =
        synchronized(unackedFrames) {
            // Sums real sample counts, so padding frames add 0 ms. Example: 50 full frames are
            // 16,000 samples, or 1,000 ms.
            var samples = 0L
            for (frame in unackedFrames) {
                samples += frame.sampleCount.toLong()
            }
            samples * 1000.0 / SAMPLE_RATE_HZ
        }

    fun hasUnackedFrame(sequence: Long): Boolean =
        synchronized(unackedFrames) { unackedFrames.any { it.sequence == sequence } }

    fun isGapFilling(): Boolean = gapFilling.get()

    /** 从给定序号重放缓冲帧，并等待服务端确认追上补发区间。 */
    @Synchronized
    fun retransmitFromSequence(fromSequenceInclusive: Long) {
        // No replay on a disposed or detached client.
        if (disposed.get() || detached.get()) return
        // Overlapping gap reports join the running recovery rather than starting another.
        if (gapFilling.get() && gapRecovery?.isCompleted == false) return
        // Frames the server has already acknowledged are never resent.
        val startSeq = maxOf(fromSequenceInclusive, confirmedSequence.get() + 1L)
        val recovery = CompletableDeferred<Unit>()
        gapRecovery = recovery
        // The end stays unknown (-1) until the job holds the mutex, so an ack arriving earlier
        // cannot end the recovery.
        gapRetransmitThrough.set(-1)
        gapFilling.set(true)
        // Created lazily and started only after it is stored in retransmitJob, so the job can be
        // reached for cancellation before its body runs.
        retransmitJob = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                // Holds mutex for the whole replay and wait, so the pump emits no new frames
                // meanwhile and endSeq stays the last frame sent.
                mutex.withLock {
                    val endSeq = sequence - 1L
                    gapRetransmitThrough.set(endSeq)
                    // Nothing is left to resend, so recovery completes at once.
                    if (startSeq > endSeq || confirmedSequence.get() >= endSeq) {
                        clearGapFilling(cancelRetransmit = false, completed = true, expected = recovery)
                        return@withLock
                    }
                    retransmitFrom(startSeq, endSeq)
                    var lastConfirmed = confirmedSequence.get()
                    var lastProgressNs = System.nanoTime()
                    while (!recovery.isCompleted) {
                        // Each round asks the server for a fresh ack. Completion itself arrives
                        // through onTextMessage, acknowledgeThrough and clearGapFilling.
                        val gapAckSent = sendText(
                            AudioUplinkMessages.buildAck(
                                messageId = nextMessageId("recovery-ack"),
                                businessAction = options.businessAction,
                                streamIndex = options.streamIndex,
                            ),
                        )
                        if (!gapAckSent) {
                            throw IllegalStateException("recovery_ack_send_rejected")
                        }
                        if (recovery.isCompleted) break
                        // Example: controlTimeoutMs 5,000 polls every 200 ms, 100 polls every 100
                        // ms, and 0 becomes 1 ms.
                        val progressPollMs = minOf(
                            200L,
                            options.controlTimeoutMs.coerceAtLeast(1L),
                        )
                        delay(progressPollMs)
                        val confirmedNow = confirmedSequence.get()
                        // Any ack progress restarts the stall clock, so the timeout measures
                        // controlTimeoutMs without progress, not the total time.
                        if (confirmedNow > lastConfirmed) {
                            lastConfirmed = confirmedNow
                            lastProgressNs = System.nanoTime()
                            continue
                        }
                        val stalledMs = (System.nanoTime() - lastProgressNs) / 1_000_000L
                        if (stalledMs >= options.controlTimeoutMs) {
                            Timber.tag("TranslationAudio").w(
                                "audio recovery stalled stream=${options.streamIndex} received=$confirmedNow through=$endSeq queuedSamples=${queuedSampleCount()}",
                            )
                            throw IllegalStateException("audio_recovery_timeout")
                        }
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                // A timeout cancellation becomes audio_recovery_timeout instead of being rethrown
                // as cancellation.
                val error = IllegalStateException("audio_recovery_timeout", timeout)
                recovery.completeExceptionally(error)
                options.onError?.invoke(error)
            } catch (error: CancellationException) {
                // Real cancellation cancels the recovery so awaiters stop waiting, then
                // propagates.
                if (!recovery.isCompleted) recovery.cancel(error)
                throw error
            } catch (error: Exception) {
                // Other failures, such as an exceeded replay window, a rejected send or a stall,
                // fail the recovery and go to onError.
                recovery.completeExceptionally(error)
                options.onError?.invoke(error)
            }
        }
        retransmitJob?.start()
    }

    /** 等待进行中的 gap 重传完成。 */
    suspend fun awaitAudioRecovery() {
        // Returns at once when no recovery was ever started.
        val recovery = gapRecovery ?: return
        // A settled recovery that is no longer gap filling belongs to an earlier attempt.
        if (recovery.isCompleted && !gapFilling.get()) return
        // Rethrows the recovery's failure or cancellation to the caller.
        recovery.await()
    }

    @Synchronized
    private fun clearGapFilling(
        cancelRetransmit: Boolean,
        completed: Boolean = false,
        expected: CompletableDeferred<Unit>? = null,
    ) {
        // A job passing its own deferred cannot clear a newer recovery that has since replaced it.
        if (expected != null && gapRecovery !== expected) return
        gapFilling.set(false)
        gapRetransmitThrough.set(-1L)
        // Completion wakes awaiters normally; otherwise they receive cancellation.
        if (completed) {
            gapRecovery?.complete(Unit)
        } else {
            gapRecovery?.cancel()
        }
        // The retransmit job clears its own recovery with false so it does not cancel itself.
        if (cancelRetransmit) {
            retransmitJob?.cancel()
            retransmitJob = null
        }
    }

    /** 将 PCM 样本入队；队列满时按模式丢弃最旧样本或上报溢出。 */
    fun pushPcm(samples: ShortArray) {
        // finish/dispose 后或未 start 时丢弃新样本。
        if (disposed.get() || finished.get()) return
        // Samples arriving before start are ignored.
        if (!started.get()) return
        if (samples.isEmpty()) return
        // After an overflow has been reported, every new sample is dropped.
        if (bufferOverflow.get()) return
        // tracked 模式下超过上限时不丢弃已保留的数据，只丢弃新到样本并上报溢出。
        if (options.trackUnackedFrames) {
            var stored = false
            // pcmQueue 由同步块保护。
            synchronized(pcmQueue) {
                // The chunk is counted first and rolled back if it passes the limit, so none of it
                // is queued. Example: limit 8,000, retained 7,900, push of 320 gives 8,220, so it
                // is undone and an overflow is reported.
                val next = retainedSamples.addAndGet(samples.size.toLong())
                if (next > bufferLimitSamples) {
                    retainedSamples.addAndGet(-samples.size.toLong())
                } else {
                    samples.forEach(pcmQueue::addLast)
                    stored = true
                }
            }
            if (!stored) {
                // The whole chunk is lost; reportBufferOverflow detaches the client and reports
                // once.
                reportBufferOverflow()
                return
            }
            return
        }
        // non-tracked 模式：超过 maxQueuedSamples 时从头部丢弃最旧数据，队列不会无限增长。
        var droppedOldest = false
        synchronized(pcmQueue) {
            val maxQueuedSamples = options.maxQueuedSamples
            // A chunk that alone fills the queue keeps only its newest samples. Example: max
            // 32,000 and a 40,000-sample chunk keep samples 8,000 to 39,999.
            if (samples.size >= maxQueuedSamples) {
                pcmQueue.clear()
                val startIndex = samples.size - maxQueuedSamples
                for (index in startIndex until samples.size) {
                    pcmQueue.addLast(samples[index])
                }
                droppedOldest = true
            } else {
                // Example: 31,900 queued plus 320 new exceed 32,000 by 220, so the 220 oldest are
                // removed and the 320 appended, leaving 32,000.
                var overflow = pcmQueue.size + samples.size - maxQueuedSamples
                if (overflow > 0) {
                    while (overflow > 0 && pcmQueue.isNotEmpty()) {
                        pcmQueue.removeFirst()
                        overflow -= 1
                    }
                    droppedOldest = true
                }
                samples.forEach(pcmQueue::addLast)
            }
        }
        if (droppedOldest) {
            val nowMs = options.now()
            val lastWarnMs = lastPcmOverflowWarnAt.get()
            // The compare-and-set lets only one thread log per 5 s window.
            if (nowMs - lastWarnMs >= PCM_OVERFLOW_WARN_INTERVAL_MS &&
                lastPcmOverflowWarnAt.compareAndSet(lastWarnMs, nowMs)
            ) {
                Timber.tag("AudioUplink").w(
                    "%s",
                    "pcm queue drop-oldest queued=${queuedSampleCount()} max=${options.maxQueuedSamples}",
                )
            }
        }
    }

    /** 从 16-bit LE PCM 字节缓冲区入队。 */
    fun pushPcmBytes(pcmLe: ByteArray) {
        if (pcmLe.isEmpty()) return
        // A trailing odd byte is ignored.
        val count = pcmLe.size / 2
        val samples = ShortArray(count)
        var offset = 0
        for (i in 0 until count) {
            val lo = pcmLe[offset].toInt() and 0xFF
            val hi = pcmLe[offset + 1].toInt()
            // The low byte is masked and the high byte sign-extended, so the sign comes from the
            // high byte. Example: 0x34, 0x12 gives 0x1234 = 4,660, and 0x00, 0xFF gives -256.
            samples[i] = ((hi shl 8) or lo).toShort()
            offset += 2
        }
        pushPcm(samples)
    }

    fun onTextMessage(raw: String): Boolean {
        // false means the text is not an audio status for this client (it does not parse, or it
        // names another stream), so the caller can route it elsewhere; true means it was consumed.
        val parsed = AudioUplinkMessages.parseAudioStatus(raw) ?: return false
        val (parsedMessageId, status) = parsed
        if (status.streamIndex != null && status.streamIndex != options.streamIndex) {
            return false
        }
        // A status without an event is consumed with no effect.
        val event = status.event ?: return true
        if (event == "ack") {
            // An ack also falls through, so it can complete a pending control waiting for "ack".
            status.receivedSequence?.let { acknowledgeThrough(it) }
        }
        if (event == "error") {
            val code = status.errorCode.orEmpty()
            if (isRecoverableAudioGap(code)) {
                // A missing receivedSequence becomes -1, so replay asks to start from 0;
                // retransmitFromSequence then raises that to confirmed + 1.
                val receivedSeq = status.receivedSequence ?: -1L
                if (receivedSeq >= 0L) acknowledgeThrough(receivedSeq)
                retransmitFromSequence(receivedSeq + 1L)
                Timber.tag("AudioUplink").w(
                    "audio gap code=$code receivedSeq=$receivedSeq → retransmit",
                )
                return true
            }
            // Any other error fails the pending control request as well as reporting through
            // onError.
            val exception = IllegalStateException("audio errorCode=$code")
            options.onError?.invoke(exception)
            pendingControl?.deferred?.completeExceptionally(exception)
            pendingControl = null
            return true
        }
        val pending = pendingControl ?: return true
        val messageIdMatches = parsedMessageId == pending.messageId
        // In untracked mode, a reply without a message id is accepted unless it is an ack; its
        // event must still match.
        val ackWithoutMessageId = !options.trackUnackedFrames && parsedMessageId == null && event != "ack"
        if (!messageIdMatches && !ackWithoutMessageId) {
            return true
        }
        // A matching id with another event, such as an ack while waiting for "configured", is
        // ignored and the request stays pending.
        if (event != pending.expectedEvent) {
            return true
        }
        // Cleared before completing, so an awaitControl started from the completion can install
        // its own request.
        pendingControl = null
        pending.deferred.complete(status)
        return true
    }

    suspend fun setCodec(target: AudioUplinkCodec) {
      codecSwitchMutex.withLock {
        // Held for the whole switch, so the pump sends no normal frames while the format is
        // negotiated.
        formatPending.set(true)
        try {
          switchCodec(target)
        } catch (e: Exception) {
          // Recovery is reported only for a padded Opus segment with no staged switch left to
          // resume it; other failures are just rethrown.
          if (shortTailSeen && options.trackUnackedFrames && !detached.get() && pendingSwitch == null) {
            options.onError?.invoke(IllegalStateException("audio_format_recovery_required", e))
          }
          throw e
        } finally {
          // The target is forgotten unless a staged switch or a padded segment still needs it.
          if (pendingSwitch == null && !shortTailSeen) interruptedCodecTarget = null
          // Example: in tracked mode, with shortTailSeen still true after a failed switch,
          // formatPending stays true and the pump stays held, because the padded Opus segment
          // takes no more real samples.
          formatPending.set(options.trackUnackedFrames && (pendingSwitch != null || shortTailSeen))
          earlyHoldDrain.set(false)
        }
      }
    }

    private suspend fun switchCodec(target: AudioUplinkCodec) {
      // Does nothing when the stream cannot switch or is already on the target.
      if (disposed.get() || finished.get() || detached.get()) return
      if (target == codec) return
      if (target == AudioUplinkCodec.OPUS && options.createOpusEncoder == null) {
        throw IllegalStateException("createOpusEncoder required for Opus")
      }
      // A staged but unconfirmed switch must first be completed through resumeAttach.
      if (pendingSwitch != null) throw IllegalStateException("audio_format_recovery_required")
      interruptedCodecTarget = target
      earlyHoldDrain.set(true)
      // Congestion, or 2 s of merged queued audio, skips the format gate, so the switch goes ahead
      // without waiting for the socket to drain.
      val forceImmediate = lastCongested.get() ||
        computeMergedQueuedMs(0.0) >= 2000.0
      // Also waits for any gap recovery before checking the socket queue.
      awaitFormatGate(forceImmediate)

      // Tracked mode confirms the boundary first. It pads any open Opus segment, records the last
      // sequence and sample position, and requires the server's ack to report every frame received
      // and input, decoded and dispatched exactly to that position.
      if (options.trackUnackedFrames) {
        val confirmed = mutex.withLock {
          if (codec == AudioUplinkCodec.OPUS) emitOpusPadding()
          // Example: sequence 42 and inputThroughSample 13,440 expect received 41 and 13,440 for
          // all three sample positions.
          sequence - 1 to inputThroughSample
        }
        val ackId = nextMessageId("format-ack")
        val status = awaitControl(ackId, "ack") {
          val ok = sendText(
            AudioUplinkMessages.buildAck(ackId, options.businessAction, options.streamIndex),
          )
          if (!ok) throw IllegalStateException("format_ack_send_rejected")
        }
        if (status.receivedSequence != confirmed.first ||
          status.inputThroughSample != confirmed.second ||
          status.decodedThroughSample != confirmed.second ||
          status.dispatchedThroughSample != confirmed.second
        ) {
          throw IllegalStateException("audio_boundary_not_confirmed")
        }
      }

      // Takes mutex again and builds the switch at the current position: the boundary is
      // inputThroughSample and the new epoch is codecEpoch + 1.
      val ps = mutex.withLock {
        // The state may have changed while waiting; nothing left to switch then.
        if (disposed.get() || finished.get() || detached.get() || target == codec) return@withLock null
        // In tracked mode the earlier padding normally leaves nothing to pad here unless its
        // 7-frame cap stopped it.
        if (codec == AudioUplinkCodec.OPUS) {
          emitOpusPadding()
        }
        val through = inputThroughSample
        val epoch = codecEpoch + 1
        // The new encoder belongs to the PendingSwitch until commitSwitch installs it.
        val encoder = if (target == AudioUplinkCodec.OPUS) options.createOpusEncoder!!.create() else null
        val pre = encoder?.preSkipSamples ?: 0
        val fmtId = nextMessageId("fmt")
        // The format message carries the boundary in both position fields and the new encoder's
        // pre-skip, which is 0 for a PCM target.
        val fmtJson = AudioUplinkMessages.buildFormat(fmtId, options.businessAction, options.streamIndex, target, epoch, through, through, pre)
        PendingSwitch(fmtId, fmtJson, encoder, epoch, through, pre, target)
      }

      // State changed while waiting, so there is nothing to switch. Early hold is released only
      // when back on PCM and the policy is not holding.
      if (ps == null) {
        if (codec == AudioUplinkCodec.PCM && !policy.earlyHold()) {
          earlyHoldDrain.set(false)
        }
        return
      }

      // Staged before sending, so a detach during the exchange leaves it for resumeAttach.
      pendingSwitch = ps
      try {
        completePendingSwitch()
      } catch (e: Exception) {
        // Untracked mode drops the staged switch and closes its encoder; tracked mode keeps both
        // so a later resumeAttach can finish the switch.
        if (!options.trackUnackedFrames) {
          ps.newEncoder?.close()
          pendingSwitch = null
          interruptedCodecTarget = null
        }
        if (options.trackUnackedFrames && !detached.get()) {
          options.onError?.invoke(IllegalStateException("audio_format_recovery_required", e))
        }
        throw e
      }
    }

    /**
     * 发送待定切换的格式消息并等待新 codec 的 configured 确认，
     * 校验返回的 epoch 后提交切换。
     */
    private suspend fun completePendingSwitch() {
        val pending = pendingSwitch ?: return
        val messageId = pending.messageId
        val status =
            awaitControl(messageId = messageId, expectedEvent = "configured", timeoutMs = 10_000L) {
                // check turns a rejected send into IllegalStateException inside awaitControl.
                check(sendText(pending.payload)) { "format_send_rejected" }
            }
        // A reply without an epoch is accepted; one naming a different epoch fails the switch.
        status.codecEpoch?.let { e ->
            check(e == pending.newEpoch) { "audio_configured_epoch_mismatch" }
        }
        // 在互斥锁内提交切换。
        mutex.withLock { commitSwitch(pending) }
    }

    private fun commitSwitch(pending: PendingSwitch) {
        // The old encoder is closed and the new one (null for PCM) takes over. The segment
        // counters restart at zero so padding is computed for the new encoder alone.
        opusEncoder?.close()
        opusEncoder = pending.newEncoder
        codec = pending.target
        _codecState.value = codec
        codecEpoch = pending.newEpoch
        segmentRealInput = 0L
        opusFedSamples = 0L
        shortTailSeen = false
        earlyHoldDrain.set(false)

        policy.onCodecChanged(codec)
        // Clearing these releases finish and lets the pump send normal frames again.
        pendingSwitch = null
        interruptedCodecTarget = null
        formatPending.set(false)

        val boundary = pending.boundary
        Timber.tag("TranslationAudio")
            .i("codec configured stream=${options.streamIndex} codec=$codec epoch=$codecEpoch start=$boundary")
    }

    // --- 自动网络（codec 切换）------------------------------------------

    /**
     * 网络策略的输入。参见 [AudioUplinkNetworkPolicy.Metrics]。
     */
    fun updateNetwork(
        queuedAudioMs: Double = 0.0,
        congested: Boolean = false,
        effectiveUploadKbps: Double = 0.0,
    ) {
        // Metrics are ignored unless automatic switching is on and the stream is started, live and
        // attached.
        if (!options.automatic) return
        if (disposed.get() || finished.get() || !started.get() || detached.get()) return
        // No decisions are made during gap replay or a switch, and the congestion flag is not
        // updated either.
        if (gapFilling.get() || formatPending.get()) return
        // Remembered so switchCodec can decide whether to skip the format gate.
        congested.let { lastCongested.set(it) }

        // 指标来源：
        // - trackUnackedFrames 时另计未确认音频毫秒。
        // - 合并队列取本地采样队列与 WebSocket `queueSize` 的较大值（未跟踪未确认帧时还包括上报值）。
        val unacked = if (options.trackUnackedFrames) unackedAudioMs() else 0.0
        // Example untracked: reported 300 ms, local 100 ms and socket 250 ms merge to 300 ms. In
        // tracked mode the reported value is ignored and the merge is the larger of local and
        // socket.
        val merged = computeMergedQueuedMs(queuedAudioMs)
        val action = policy.update(
            AudioUplinkNetworkPolicy.Metrics(
                queuedAudioMs = merged,
                congested = congested,
                unackedAudioMs = unacked,
            )
        )
        when (action) {
            AudioUplinkNetworkPolicy.PolicyAction.None -> Unit
            // Early hold stops the untracked pump until the policy cancels it or a switch commits.
            AudioUplinkNetworkPolicy.PolicyAction.EnterEarlyHold -> {
                earlyHoldDrain.set(true)
                policy.onEarlyHoldChanged(true)
            }
            AudioUplinkNetworkPolicy.PolicyAction.CancelEarlyHold -> {
                earlyHoldDrain.set(false)
                policy.onEarlyHoldChanged(false)
            }
            AudioUplinkNetworkPolicy.PolicyAction.SwitchToOpus -> {
                // Both switch actions go through the same guarded launcher.
                maybeStartSetCodec(AudioUplinkCodec.OPUS, merged, unacked)
            }
            AudioUplinkNetworkPolicy.PolicyAction.SwitchToPcm -> {
                maybeStartSetCodec(AudioUplinkCodec.PCM, merged, unacked)
            }
        }
    }

    private fun maybeStartSetCodec(
        target: AudioUplinkCodec,
        mergedQueuedMs: Double,
        unackedMs: Double,
    ) {
        // Already on the target codec, so nothing to do.
        if (target == codec) return
        // A switch already in progress is not joined by a second one.
        if (setCodecJob?.isActive == true) {
            // 已有进行中的切换，不再启动第二个。
            return
        }
        // 上一次切换失败后的冷却期内不再尝试（偏好 Opus 时 1.5s，否则 8s）。
        val now = options.now()
        // Example: with preferOpus false and a failure at 10,000, attempts before 18,000 are
        // skipped; with preferOpus true they resume at 11,500.
        val cooldown = if (policy.preferOpus()) 1_500L else 8_000L
        val lastFailAt = lastFormatFailAt.get()
        if (lastFailAt > 0L && now - lastFailAt < cooldown) return

        Timber.tag("TranslationAudio")
            .i(
                "%s",
                "codec switch start stream=${options.streamIndex} current=$codec target=$target " +
                    "queuedAudioMs=$mergedQueuedMs unackedMs=$unackedMs " +
                    "localMs=${localQueuedMs()} wsQueue=${runCatching { wsRef.get().queueSize() }.getOrElse { -1L }} " +
                    "congested=${lastCongested.get()} preferOpus=${policy.preferOpus()} earlyHold=${earlyHoldDrain.get()}"
            )
        // Runs on IO, so updateNetwork returns at once. A failure is not rethrown; its time is
        // recorded for the cooldown and logged.
        setCodecJob = scope.launch(Dispatchers.IO) {
            runCatching { setCodec(target) }.onFailure { err ->
                lastFormatFailAt.set(options.now())
                Timber.tag("TranslationAudio")
                    .w(err, "%s", "setCodec($target) stream=${options.streamIndex} failed")
            }
        }
    }

    private fun localQueuedMs(): Double =
        queuedSampleCount() * 1000.0 / SAMPLE_RATE_HZ

    private fun wsQueuedMs(): Double {
        // Socket bytes are converted at the PCM16 rate. Example: 6,400 bytes give 200 ms.
        val bytes = runCatching { wsRef.get().queueSize() }.getOrDefault(0L).coerceAtLeast(0L)
        // pcm_s16le@16kHz: 32 字节/ms。
        return bytes / PCM16_BYTES_PER_MS
    }

    /**
     * Takes the larger of the two, not their sum.
     */
    private fun unsentQueuedMs(): Double = maxOf(localQueuedMs(), wsQueuedMs())

    private fun computeMergedQueuedMs(appQueuedMs: Double): Double {
        // Tracked mode ignores the figure reported by the app.
        if (options.trackUnackedFrames) return unsentQueuedMs()
        return maxOf(appQueuedMs.coerceAtLeast(0.0), localQueuedMs(), wsQueuedMs())
    }

    /** 等待 WebSocket 队列降到 400ms 以下；8s 超时时抛出并记录最终 wsBytes。 */
    private suspend fun awaitFormatGate(forceImmediate: Boolean) {
        // Replayed frames must be acknowledged before the gate is checked.
        awaitAudioRecovery()
        if (forceImmediate) {
            Timber.tag("TranslationAudio").i(
                "format gate skip forceImmediate=true stream=${options.streamIndex}"
            )
            return
        }
        // 超时时抛出而非强切。
        val deadline = options.now() + 8_000L
        while (true) {
            val now = options.now()
            if (now >= deadline) {
                val wsBytes = wsRef.get().queueSize()
                error("format_gate_timeout wsBytes=$wsBytes")
            }
            // The stream ending or detaching aborts the wait.
            if (disposed.get() || finished.get() || detached.get()) error("format_gate_aborted")
            // 400 ms at 32 bytes/ms is 12,800 bytes; the queue is polled every 50 ms.
            val queuedMs = wsRef.get().queueSize().coerceAtLeast(0L) / PCM16_BYTES_PER_MS
            if (queuedMs <= 400.0) {
                Timber.tag("TranslationAudio")
                    .i("%s", "format gate ready queuedAudioMs=$queuedMs stream=${options.streamIndex}")
                return
            }
            delay(50)
        }
    }

    private suspend fun retransmitFrom(fromSequence: Long, throughSequence: Long): Int {
        val frames = synchronized(unackedFrames) {
            val minimum = maxOf(fromSequence, confirmedSequence.get() + 1L)
            // Example: minimum 10 and through 12 require exactly frames 10, 11 and 12; any missing
            // frame throws below. When minimum exceeds through, nothing is selected and no check
            // applies.
            val selected = unackedFrames
                .filter { it.sequence in minimum..throughSequence }
            // 重传必须证明连续覆盖 minimum..throughSequence，否则视为超出重放窗口。
            if (minimum <= throughSequence && (
                    selected.size.toLong() != throughSequence - minimum + 1L ||
                        selected.firstOrNull()?.sequence != minimum ||
                        selected.lastOrNull()?.sequence != throughSequence
                    )
            ) {
                throw IllegalStateException("audio_replay_window_exceeded")
            }
            selected
        }
        // Returns the count sent; a detach mid-replay stops early without an error.
        var sent = 0
        for (frame in frames) {
            if (disposed.get() || detached.get()) return sent
            if (!sendBinary(frame.packet)) {
                options.onSendRejected?.invoke("retransmit")
                throw IllegalStateException("retransmit_send_rejected")
            }
            sent++
            // 每帧之间间隔 20ms，控制补发速率。
            delay(20L)
        }
        return sent
    }

    suspend fun finish(dropUnsent: Boolean = false) {
        // Once END has been built, finish only resends it and never frames audio again.
        val suspendedPayload = lastEndPayload
        if (suspendedPayload != null) {
            // 已保留 END 时只重试该 END，不再重新编码 PCM。
            retryEndIfNeeded()
            return
        }
        // Waits for recovery before taking any lock, since the recovery job holds mutex until it
        // is acknowledged.
        awaitAudioRecovery()
        // Held only for the check and state change, then released before mutex is taken.
        codecSwitchMutex.lock()
        try {
            // codec 切换尚未完成时不能结束。
            if (pendingSwitch != null || interruptedCodecTarget != null) {
                error("audio_format_recovery_required")
            }
            // From here pushPcm drops new samples and the pump loop exits.
            finished.set(true)
            stopPump()
        } finally {
            codecSwitchMutex.unlock()
        }
        // Held through END, so no other emission interleaves with the final frames.
        mutex.lock()
        try {
            if (detached.get()) error("audio_finish_detached")
            if (dropUnsent) {
                // 丢弃模式下不再编码剩余 PCM。
                discardUnsentPcm()
            } else {
                // forcePartial ignores the pacing gates and sends the last partial frame
                // zero-padded, with its real count in the header.
                flushReadyFrames(forcePartial = true)
            }
            // Opus padding feeds enough silence for the encoder's pre-skip, so the server can
            // decode every real sample.
            if (codec == AudioUplinkCodec.OPUS) emitOpusPadding()
            val messageId = nextMessageId("end")
            // END carries inputThroughSample as the final sample position.
            val endPayload = AudioUplinkMessages.buildEnd(
                messageId,
                endAction,
                options.streamIndex,
                inputThroughSample,
                isMulti(),
            )
            // 先保存 END 再等待确认，之后可由 retryEndIfNeeded 重试。
            lastEndMessageId = messageId
            lastEndPayload = endPayload
            // If "finished" never arrives this throws, but lastEndPayload stays set, so the next
            // finish call resends only the same END.
            awaitControl(messageId, "finished") {
                check(sendText(endPayload)) { "end_send_rejected" }
            }
            stopPump()
            synchronized(pcmQueue) { pcmQueue.clear() }
            Timber.tag("AudioUplink")
                .i("finished endSample=$inputThroughSample seq=$sequence dropUnsent=$dropUnsent")
        } finally {
            mutex.unlock()
        }
    }

    private fun discardUnsentPcm() {
        // 丢弃尚未发送的 PCM 样本。
        synchronized(pcmQueue) {
            val dropped = pcmQueue.size
            // An empty queue drops nothing and logs nothing.
            if (dropped == 0) return
            pcmQueue.clear()
            // Only tracked mode counted these samples in retainedSamples, so only it subtracts
            // them.
            if (options.trackUnackedFrames) {
                retainedSamples.addAndGet(-dropped.toLong())
            }
            Timber.tag("AudioUplink")
                .i("discard unsent pcm samples=$dropped stream=${options.streamIndex}")
        }
    }

    suspend fun retryEndIfNeeded() {
        // No END yet means nothing to retry.
        val payload = lastEndPayload ?: return
        if (detached.get() || disposed.get()) return
        val messageId = lastEndMessageId ?: return
        // Reuses the original message id, so the reply matches whichever send it answers.
        awaitControl(messageId, "finished") {
            check(sendText(payload)) { "end_send_rejected" }
        }
    }

    fun dispose() {
        // The compare-and-set makes repeated calls do nothing.
        if (!disposed.compareAndSet(false, true)) return
        finished.set(true)
        detached.set(true)
        clearGapFilling(true)
        stopPump()
        setCodecJob?.cancel()
        earlyHoldDrain.set(false)
        pendingControl?.deferred?.cancel()
        pendingControl = null
        // Closes both the staged and the active encoder, and empties both queues so nothing can be
        // replayed afterwards.
        pendingSwitch?.newEncoder?.close()
        pendingSwitch = null
        opusEncoder?.close()
        opusEncoder = null
        synchronized(pcmQueue) { pcmQueue.clear() }
        synchronized(unackedFrames) { unackedFrames.clear() }
    }

    /**
     * Starts the IO loop that flushes queued PCM every [PUMP_INTERVAL_MS] under [mutex],
     * reporting flush failures through [Options.onError].
     */
    private fun startPump() {
        // Only one pump runs at a time.
        pumpJob?.cancel()
        pumpJob = scope.launch(Dispatchers.IO) {
            var nextWakeTimeMs: Long = options.now()
            // Exits when cancelled, disposed, finished or detached; restarting needs another
            // startPump.
            while (isActive && !disposed.get() && !finished.get() && !detached.get()) {
                var flushError: Exception? = null
                var flushFatal: Throwable? = null
                try {
                    mutex.withLock {
                        flushReadyFrames(false)
                    }
                } catch (ce: CancellationException) {
                    // Propagate cancellation.
                    throw ce
                } catch (e: Exception) {
                    // Ordinary flush failures are reported and the loop carries on at the next
                    // tick.
                    flushError = e
                } catch (t: Throwable) {
                    // Non-Exception throwables are reported as opus_encode_assert.
                    flushFatal = t
                }
                if (flushFatal != null) {
                    Timber.tag("TranslationAudio").e(
                        flushFatal,
                        "%s",
                        "opus_encode_assert pump flush fatal ${flushFatal.javaClass.simpleName}: ${flushFatal.message}",
                    )
                    options.onError?.invoke(IllegalStateException("opus_encode_assert", flushFatal))
                } else if (flushError != null) {
                    Timber.tag("AudioUplink").w(flushError, "%s", "pump flush failed")
                    options.onError?.invoke(flushError)
                }
                maybeLogPcmBacklog()
                // Absolute-time scheduler: the next wake target advances by a fixed
                // PUMP_INTERVAL_MS step from the previous target, not from "now" — so a slow
                // flushReadyFrames (network blip, crypto stall) doesn't drift the whole cadence
                // forward forever.
                nextWakeTimeMs += PUMP_INTERVAL_MS
                val nowMs = options.now()
                // Example: target 1,020 at now 1,005 sleeps 15 ms; a flush that leaves now at
                // 1,080 against a target of 1,040 gives lag -40, so the next tick runs at once.
                val sleepMs = computePumpSleepMs(nextWakeTimeMs, nowMs)
                when {
                    sleepMs > 0L -> delay(sleepMs)
                    // Behind schedule: resume the cadence from now rather than catching up missed ticks.
                    sleepMs < 0L -> nextWakeTimeMs = nowMs
                    else -> Unit
                }
            }
        }
    }

    private fun maybeLogPcmBacklog() {
        // Called every tick; the timestamp check limits output to once per 2 s.
        val samples = queuedSampleCount()
        val nowMs = options.now()
        val lastMs = lastPcmBacklogLogAt.get()
        if (nowMs - lastMs < PCM_BACKLOG_LOG_INTERVAL_MS) return
        if (!lastPcmBacklogLogAt.compareAndSet(lastMs, nowMs)) return

        // Stay quiet while the queue is small; log when samples stack up or when the backlog clears.
        if (samples >= PCM_BACKLOG_LOG_THRESHOLD_SAMPLES) {
            pcmBacklogWasElevated.set(true)
            // Example: 3,200 queued samples is 200 ms.
            val localMs = samples.toLong() * 1_000L / SAMPLE_RATE_HZ
            // -1 is logged when the socket queue cannot be read.
            val wsQ = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: -1L
            val unackedMs = if (options.trackUnackedFrames) unackedAudioMs() else 0.0
            Timber.tag("AudioUplink").i(
                "%s",
                "pcm_backlog samples=$samples localMs=$localMs unackedMs=${"%.0f".format(unackedMs)} " +
                    "max=${options.maxQueuedSamples} seq=$sequence codec=$codec pace=${options.paceRealtime} catchUp=$catchUpActive wsQueue=$wsQ",
            )
        } else if (pcmBacklogWasElevated.compareAndSet(true, false)) {
            val wsQ = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: -1L
            Timber.tag("AudioUplink").i(
                "pcm_backlog cleared samples=$samples wsQueue=$wsQ catchUp=$catchUpActive",
            )
        }
    }

    private fun stopPump() {
        // Only cancels; a flush in progress stops at its next suspension point.
        pumpJob?.cancel()
        pumpJob = null
    }

    private fun resetCatchUpCredit() {
        catchUpExtraBudgetMs = 0.0
        lastCatchUpEarnMs = null
    }

    // True when no gate, socket backlog or unacked audio argues against sending extra frames.
    private fun canCatchUpNetwork(): Boolean {
        // No extra frames while detached, replaying a gap or negotiating a format.
        if (detached.get() || gapFilling.get() || formatPending.get()) return false
        val queue = runCatching { wsRef.get()?.queueSize() }.getOrNull() ?: 0L
        // With the default of 4,096 bytes, about 128 ms of PCM16 in the socket stops catch-up.
        if (queue > options.maxBufferedBytes) return false
        // One second of unacknowledged audio is 16,000 samples.
        if (options.trackUnackedFrames && unackedAudioMs() >= CATCHUP_STOP_UNACKED_MS) return false
        return true
    }

    private fun pacedFramesBudget(): Int {
        // Without pacing there is no cap; flushReadyFrames sends until a gate or an empty queue
        // stops it.
        if (!options.paceRealtime) return Int.MAX_VALUE

        // Without ack tracking: one 320 frame per tick (no catch-up token bucket).
        if (!options.trackUnackedFrames) return 1

        val canCatchUp = canCatchUpNetwork()
        if (!canCatchUp) {
            catchUpActive = false
            resetCatchUpCredit()
            return 1
        }

        val localMs = localQueuedMs()
        if (catchUpActive) {
            if (localMs <= CATCH_UP_EXIT_LOCAL_MS) catchUpActive = false
        } else {
            // Hysteresis: catch-up starts at 200 ms or more of local audio (3,200 samples) and
            // ends at 80 ms or less (1,280 samples); in between, the state is kept.
            if (localMs >= CATCH_UP_ENTER_LOCAL_MS) catchUpActive = true
        }

        if (!catchUpActive) {
            resetCatchUpCredit()
            // Non-catch-up: one 320-sample frame per 20ms tick.
            return 1
        }

        val now = options.now()
        val last = lastCatchUpEarnMs
        if (last == null) {
            lastCatchUpEarnMs = now
        } else {
            // Example: the first catch-up tick at 1,000 only starts the clock and returns 1; a
            // tick at 1,020 earns 20 ms, capped at 20 × (2 - 1) = 20, and returns 2, and the extra
            // frame then spends the 20 ms in flushReadyFrames.
            val elapsed = (now - last).coerceAtLeast(0L).toDouble()
            lastCatchUpEarnMs = now
            catchUpExtraBudgetMs = (catchUpExtraBudgetMs + elapsed).coerceAtMost(PUMP_INTERVAL_MS_FOR_CATCH_UP * (MAX_CATCH_UP_BURST_FRAMES - 1))
        }

        if (catchUpExtraBudgetMs >= PUMP_INTERVAL_MS_FOR_CATCH_UP) {
            return MAX_CATCH_UP_BURST_FRAMES
        }
        return 1
    }

    private suspend fun flushReadyFrames(forcePartial: Boolean) {
        // Paced:  up to MAX_CATCH_UP_BURST_FRAMES per tick only after canCatchUpNetwork + local
        //         recovery gates, otherwise ≤1 (catch-up token bucket).
        // Non-paced: loop until socket backpressure or PCM exhausted.
        // The gates are re-checked before every frame, since a frame sent in this same tick
        // can change them.
        val paceBudgetThisTick = if (forcePartial) Int.MAX_VALUE else pacedFramesBudget()
        var paceSent = 0

        while (paceSent < paceBudgetThisTick) {
            if (detached.get()) {
                resetCatchUpCredit()
                break
            }
            // Gap replay, early hold in untracked mode and format negotiation stop normal flushes;
            // only finish's forcePartial gets past them.
            if (gapFilling.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            if (!options.trackUnackedFrames && earlyHoldDrain.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            if (formatPending.get() && !forcePartial) {
                resetCatchUpCredit()
                break
            }
            // At the 500-frame window the pump waits for the next tick, while finish blocks in
            // awaitUnackedCapacity until acks free room.
            if (options.trackUnackedFrames && unackedFrameCount() >= MAX_UNACKED_FRAMES) {
                if (!forcePartial) {
                    resetCatchUpCredit()
                    break
                }
                awaitUnackedCapacity()
            }
            // finish ignores socket backpressure; the pump stops once more than maxBufferedBytes
            // are queued.
            if (wsRef.get()!!.queueSize() > options.maxBufferedBytes && !forcePartial) {
                resetCatchUpCredit()
                break
            }

            // Every frame after the first in a tick is an extra frame: it spends 20 ms of credit
            // and needs a full frame queued.
            if (options.paceRealtime && !forcePartial && paceSent > 0) {
                if (!canCatchUpNetwork() || queuedSampleCount() < FRAME_SAMPLES) {
                    resetCatchUpCredit()
                    break
                }
                catchUpExtraBudgetMs -= PUMP_INTERVAL_MS_FOR_CATCH_UP
            }

            val frame = synchronized(pcmQueue) {
                // A full frame has a real count of 320.
                if (pcmQueue.size >= FRAME_SAMPLES) {
                    ShortArray(FRAME_SAMPLES) { pcmQueue.removeFirst() } to FRAME_SAMPLES
                } else if (forcePartial && pcmQueue.isNotEmpty()) {
                    val count = pcmQueue.size
                    // Zero-padded to a full frame; the real sample count travels alongside.
                    val samples = ShortArray(FRAME_SAMPLES)
                    for (i in 0 until count) samples[i] = pcmQueue.removeFirst()
                    // Only finish sends partial frames. Example: 100 queued samples fill positions
                    // 0 to 99, the rest stay zero, and the count is 100.
                    samples to count
                } else {
                    null
                }
            } ?: break

            emitPcmOrOpusFrame(frame.first, frame.second)
            paceSent++
            if (options.paceRealtime && forcePartial) {
                // With pacing, even the final frames during finish go out at 20 ms apart.
                delay(20)
            }
        }
    }

    private suspend fun emitPcmOrOpusFrame(frame: ShortArray, realSampleCount: Int) {
        require(frame.size == FRAME_SAMPLES)
        // After padding, an Opus segment accepts only frames without real samples.
        check(!shortTailSeen || codec != AudioUplinkCodec.OPUS || realSampleCount <= 0) {
            "audio_input_after_padding"
        }
        // The frame's startSample is the position before it.
        val segmentInputBefore = inputThroughSample
        val pcm = when (codec) {
            // PCM sends only the real samples. Example: a count of 100 gives 200 bytes, and a full
            // frame gives 640.
            AudioUplinkCodec.PCM -> shortsToLeBytes(frame, realSampleCount)
            AudioUplinkCodec.OPUS -> {
                val encoder = opusEncoder ?: error("Opus encoder missing")
                val payload = encoder.encode(frame)
                // Opus encodes all 320 samples, zeros included, so fed samples grow by 320 while
                // real input grows by the actual count.
                opusFedSamples += FRAME_SAMPLES.toLong()
                segmentRealInput += realSampleCount.toLong()
                // A partial frame closes the segment to further real input.
                if (realSampleCount < FRAME_SAMPLES) shortTailSeen = true
                payload
            }
        }
        val frameSeq = sequence
        val packet = AudioUplinkFrameCodec.pack(
            codec = codec,
            streamIndex = options.streamIndex,
            codecEpoch = codecEpoch,
            sequence = frameSeq,
            startSample = segmentInputBefore,
            sampleCount = realSampleCount,
            payload = pcm,
        )
        // Retained before sending, so a rejected or lost frame can still be replayed.
        if (options.trackUnackedFrames) {
            synchronized(unackedFrames) {
                unackedFrames.addLast(
                    ResumableAudioBuffer.EncodedFrame(
                        sequence = frameSeq,
                        packet = packet,
                        sampleCount = realSampleCount,
                    ),
                )
                // The size is checked after the frame is added.
                if (unackedFrames.size > MAX_UNACKED_FRAMES) {
                    throw IllegalStateException("audio_unacked_window_exceeded")
                }
            }
        }
        // Sequence and position advance even when detached, so the frame keeps its number for a
        // later replay.
        sequence += 1
        inputThroughSample = segmentInputBefore + realSampleCount
        // When detached, the frame is not sent; with tracking it waits in unackedFrames.
        if (detached.get()) return
        if (!sendBinary(packet)) {
            options.onSendRejected?.invoke("unexpected")
            throw IllegalStateException("send rejected gen=${options.connectionGeneration}")
        }
        // The callback receives the packet size in bytes.
        options.onFrameEnqueued?.invoke(packet.size)
    }

    private suspend fun emitOpusPadding() {
        val encoder = opusEncoder ?: return
        // Example: pre-skip 312, real input 1,000 and 1,280 fed (four frames) need 32 more, so one
        // silent frame; 640 real and 640 fed need 312, also one frame.
        var tailNeed = (segmentRealInput + encoder.preSkipSamples - opusFedSamples)
            .coerceAtLeast(0L)
        var paddedFrames = 0
        // 以静音帧补足编码器预跳样本，最多补 7 帧
        while (tailNeed > 0L && paddedFrames < MAX_PADDING) {
            // Waits for window room, so padding never pushes the window past its limit.
            if (options.trackUnackedFrames) {
                awaitUnackedCapacity()
            }
            val payload = encoder.encode(ShortArray(FRAME_SAMPLES))
            val frameSeq = sequence
            // Padding frames carry sampleCount 0 and leave inputThroughSample unchanged, so the
            // server does not count them as input.
            val packet = AudioUplinkFrameCodec.pack(
                codec = AudioUplinkCodec.OPUS,
                streamIndex = options.streamIndex,
                codecEpoch = codecEpoch,
                sequence = frameSeq,
                startSample = inputThroughSample,
                sampleCount = 0,
                payload = payload,
            )
            if (options.trackUnackedFrames) {
                synchronized(unackedFrames) {
                    unackedFrames.addLast(
                        ResumableAudioBuffer.EncodedFrame(
                            sequence = frameSeq,
                            packet = packet,
                            sampleCount = 0,
                        ),
                    )
                }
            }
            sequence += 1
            opusFedSamples += FRAME_SAMPLES.toLong()
            // Marks the segment padded, so further real input is refused until the next switch.
            shortTailSeen = true
            if (!detached.get()) {
                if (!sendBinary(packet)) {
                    options.onSendRejected?.invoke("unexpected")
                    throw IllegalStateException("padding send rejected")
                }
                options.onFrameEnqueued?.invoke(packet.size)
            }
            tailNeed -= FRAME_SAMPLES
            paddedFrames++
        }
    }

    private suspend fun awaitUnackedCapacity() {
        // Bounded by controlTimeoutMs; when it runs out a TimeoutCancellationException is thrown.
        withTimeout(options.controlTimeoutMs) {
            while (unackedFrameCount() >= MAX_UNACKED_FRAMES) {
                if (detached.get()) throw IllegalStateException("audio_window_detached")
                // Asks for an ack every 20 ms, since only acks trim the window.
                if (!sendText(AudioUplinkMessages.buildAck(nextMessageId("window-ack"), options.businessAction, options.streamIndex))) {
                    throw IllegalStateException("window_ack_send_rejected")
                }
                delay(20L)
            }
        }
    }

    private suspend fun awaitControl(
        messageId: String,
        expectedEvent: String,
        timeoutMs: Long = options.controlTimeoutMs,
        sendMessage: () -> Unit,
    ): AudioUplinkMessages.AudioStatus {
        // Typed Any so onTextMessage can complete it with a status; errors complete it
        // exceptionally.
        val deferred = CompletableDeferred<Any>()
        // Installed before sending, so a reply that arrives at once still matches; any earlier
        // pending request is replaced.
        pendingControl = PendingControl(messageId, expectedEvent, deferred)
        // Runs synchronously; the callers' lambdas throw when the socket rejects the send.
        sendMessage()
        return try {
            withTimeout(timeoutMs) {
                val value = deferred.await()
                when (value) {
                    is AudioUplinkMessages.AudioStatus -> value
                    is Throwable -> throw value
                    else -> error("unexpected control result")
                }
            }
        } catch (e: Exception) {
            // Cleared only if it is still this request, so a newer request is left alone.
            if (pendingControl?.messageId == messageId) pendingControl = null
            throw e
        }
    }

    private fun sendText(json: String): Boolean {
        // Refuses while detached; a rejection by the socket is reported as "control".
        if (detached.get()) return false
        val accepted = wsRef.get().send(json)
        if (!accepted) options.onSendRejected?.invoke("control")
        return accepted
    }

    private fun sendBinary(packet: ByteString): Boolean {
        // A binary rejection is not reported here; the callers report and throw.
        if (detached.get()) return false
        return wsRef.get().send(packet)
    }

    private fun nextMessageId(prefix: String): String {
        // Example: prefix "end" on stream 1 with counter 42 gives "end-1-42-" followed by the
        // options.now() value.
        val seq = messageSeq.incrementAndGet()
        return "$prefix-${options.streamIndex}-$seq-${options.now()}"
    }

    private fun shortsToLeBytes(samples: ShortArray, count: Int): ByteArray {
        // Writes only the first count samples. Example: count 2 with 0x1234 and -1 gives bytes 34
        // 12 FF FF.
        val out = ByteArray(count * 2)
        var bi = 0
        for (i in 0 until count) {
            val v = samples[i].toInt()
            out[bi++] = (v and 0xff).toByte()
            out[bi++] = ((v shr 8) and 0xff).toByte()
        }
        return out
    }

    /**
     * Construction options.
     */
    data class Options(
        val businessAction: String = "single_translate",
        val streamIndex: Int = 1,
        val lang: String = "auto",
        val sourceLang: String = "auto",
        val targetLang: String = "en-US",
        /** Factory for the initial stream's encoder; defaults to [ConcentusOpusEncoderAdapter]. */
        val createOpusEncoder: OpusEncoderFactory? = ConcentusOpusEncoderAdapter.factory,
        val transport: String = "binary",
        val automatic: Boolean = true,
        val maxQueuedSamples: Int = 32000,
        val maxBufferedBytes: Long = 4096,
        val controlTimeoutMs: Long = 5000,
        val onError: ((Throwable) -> Unit)? = null,
        val onFrameEnqueued: ((Int) -> Unit)? = null,
        val onSendRejected: ((String) -> Unit)? = null,
        val connectionGeneration: Long = 0,
        val trackUnackedFrames: Boolean = false,
        /** Pace audio frames to the wall clock. */
        val paceRealtime: Boolean = false,
        val now: () -> Long = { System.currentTimeMillis() },
    )

    /** A control message awaiting its correlated audio status. */
    private data class PendingControl(
        val messageId: String,
        val expectedEvent: String,
        val deferred: CompletableDeferred<Any>,
    )

    /** A staged codec switch. */
    private data class PendingSwitch(
        val messageId: String,
        val payload: String,
        val newEncoder: OpusEncoderAdapter?,
        val newEpoch: Int,
        val boundary: Long,
        val preSkip: Int,
        val target: AudioUplinkCodec,
    )
}

/**
 * File-level catch-up settings read by pacedFramesBudget and flushReadyFrames: 20 ms of credit per
 * extra frame, enter and exit thresholds in milliseconds of local audio, and at most 2 frames per
 * tick.
 */
private const val PUMP_INTERVAL_MS_FOR_CATCH_UP = 20.0
private const val CATCH_UP_ENTER_LOCAL_MS = 200L
private const val CATCH_UP_EXIT_LOCAL_MS = 80L
private const val MAX_CATCH_UP_BURST_FRAMES = 2
