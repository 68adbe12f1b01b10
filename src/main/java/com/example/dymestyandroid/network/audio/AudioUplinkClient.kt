package com.example.dymestyandroid.network.audio

import com.example.dymestyandroid.network.audio.session.ResumableAudioBuffer
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.WebSocket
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

    companion object {
        private const val TAG = "AudioUplink"
        private const val DIAG_TAG = "TranslationAudio"
        private const val PUMP_INTERVAL_MS = 20L
        const val CATCHUP_ENTER_LOCAL_MS = 200.0
        const val CATCHUP_EXIT_LOCAL_MS = 80.0
        const val CATCHUP_STOP_UNACKED_MS = 1000.0
        private const val PUMP_CATCHUP_RESET_TICKS = 5L
        private const val SAMPLE_RATE_HZ = 16_000
        /** PCM16 is 2 bytes/sample = 32 bytes/ms at 16 kHz. */
        private const val PCM16_BYTES_PER_MS = 32.0
        /** ≈20ms frame. */
        const val FRAME_SAMPLES = 320
        private const val MAX_UNACKED_FRAMES = 500
        private const val PCM_BACKLOG_LOG_THRESHOLD_SAMPLES = 1_600
        private const val PCM_BACKLOG_LOG_INTERVAL_MS = 2_000L
        private const val MAX_PADDING = 7

        /**
         * Lives in the companion, so the counter is shared by every client in the process and
         * message ids do not repeat across clients.
         */
        private val messageSeq = AtomicLong(0L)

        private const val PCM_OVERFLOW_WARN_INTERVAL_MS = 5_000L
    }

    /** Multi vs single session disambiguator baked into protocol action names (`multi_translate_*`). */
    fun isMulti(): Boolean = options.businessAction == "multi_translate"

    val endAction: String
        get() = if (isMulti()) "multi_translate_end" else "single_translate_end"

    /**
     * Held in an AtomicReference so rebind can swap the socket while other threads read it.
     */
    private val wsRef = AtomicReference(ws)
    private val mutex = Mutex()

    /** Serializes codec switches. */
    private val codecSwitchMutex = Mutex()

    private val lastFormatFailAt = AtomicLong(0L)

    private val pcmQueue = ArrayDeque<Short>()
    @Volatile private var sequence: Long = 0L
    @Volatile private var inputThroughSample: Long = 0L
    /**
     * Holds -1 until a sequence is confirmed. resetFreshSessionState restores -1.
     */
    private val confirmedSequence = AtomicLong(-1L)

    private var codec: AudioUplinkCodec = AudioUplinkCodec.PCM

    private val _codecState = MutableStateFlow(AudioUplinkCodec.PCM)
    val codecState: StateFlow<AudioUplinkCodec> = _codecState.asStateFlow()
    private var codecEpoch: Int = 1
    private val gapRetransmitThrough = AtomicLong(-1L)
    private var interruptedCodecTarget: AudioUplinkCodec? = null
    private var opusFedSamples: Long = 0L

    private var catchUpActive: Boolean = false
    private var catchUpExtraBudgetMs: Double = 0.0
    private var lastCatchUpEarnMs: Long? = null
    private var pumpJob: Job? = null
    private var retransmitJob: Job? = null
    @Volatile private var gapRecovery: CompletableDeferred<Unit>? = null
    private val detached = AtomicBoolean(false)
    private val formatPending = AtomicBoolean(false)
    private var segmentRealInput: Long = 0L
    private var shortTailSeen: Boolean = false
    private var setCodecJob: Job? = null
    private val started = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)

    private var lastEndMessageId: String? = null
    private var lastEndPayload: String? = null
    private var opusEncoder: OpusEncoderAdapter? = null

    private var pendingControl: PendingControl? = null

    private val earlyHoldDrain = AtomicBoolean(false)

    private val policy = AudioUplinkNetworkPolicy()

    private val lastCongested = AtomicBoolean(false)

    private val lastPcmOverflowWarnAt = AtomicLong(0L)

    private val lastPcmBacklogLogAt = AtomicLong(0L)
    private val pcmBacklogWasElevated = AtomicBoolean(false)
    private val retainedSamples = AtomicLong(0L)
    private val bufferOverflow = AtomicBoolean(false)
    @Volatile private var bufferLimitSamples = options.maxQueuedSamples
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
     * The queue is read under its own monitor because ArrayDeque is not thread-safe.
     */
    fun queuedSampleCount(): Int = synchronized(pcmQueue) { pcmQueue.size }

    fun maxQueuedSamples(): Int = bufferLimitSamples

    /**
     * Sets the sample limit from a duration clamped to 20ms..10s. With frame tracking, an already
     * exceeded limit is reported as a buffer overflow.
     */
    fun updateBufferLimit(maxBufferedAudioMs: Long) {
        // Clamps to 20 ms..10 s, then converts at 16 samples per ms. For example, 500 ms gives
        // 8,000 samples, and 5 ms is raised to 20 ms, which is 320 samples (one frame).
        bufferLimitSamples = (maxBufferedAudioMs.coerceIn(20L, 10_000L) * SAMPLE_RATE_HZ / 1_000L).toInt()
        if (options.trackUnackedFrames && retainedSamples.get() > bufferLimitSamples) {
            reportBufferOverflow()
        }
    }

    private fun reportBufferOverflow() {
        // Reports only once per client. Later overflows neither detach again nor call onError
        // again.
        if (!bufferOverflow.compareAndSet(false, true)) return
        detachForReconnect()
        options.onError?.invoke(IllegalStateException("audio_buffer_overflow"))
    }

    fun availableQueueCapacity(): Int {
        val used = if (options.trackUnackedFrames) {
            retainedSamples.get().toInt()
        } else {
            queuedSampleCount()
        }
        // Used can exceed the limit after updateBufferLimit lowers it, so capacity floors at zero
        // instead of going negative.
        return (bufferLimitSamples - used).coerceAtLeast(0)
    }


    /**
     * Pending audio in ms. With frame tracking this is the retained audio; otherwise the local PCM
     * queue plus the bytes still in OkHttp's send queue (`WebSocket.queueSize()`).
     */
    fun pendingAudioMs(): Double {
        if (options.trackUnackedFrames) {
            // For example, 8,000 retained samples give 500 ms. A negative count is reported as
            // zero.
            return retainedSamples.get().coerceAtLeast(0L) * 1_000.0 / SAMPLE_RATE_HZ
        }
        val localMs = queuedSampleCount() * 1_000.0 / SAMPLE_RATE_HZ
        // A failing queueSize() counts as an empty socket queue. Socket bytes are converted at the
        // PCM16 rate, so 3,200 bytes add 100 ms.
        val socketBytes = runCatching { wsRef.get().queueSize() }.getOrDefault(0L)
        return localMs + socketBytes.coerceAtLeast(0L) / PCM16_BYTES_PER_MS
    }

    @Volatile private var pendingSwitch: PendingSwitch? = null

    fun rebind(ws: WebSocket) {
        wsRef.set(ws)
    }

    /**
     * Marks the client detached from its socket: stops gap filling and the pump, cancels a pending
     * codec switch and control request, and resets the early-hold state.
     */
    fun detachForReconnect() {
        // Detach is marked first, before the gap filling, pump, codec switch and control request
        // are torn down.
        detached.set(true)
        clearGapFilling(true)
        stopPump()
        setCodecJob?.cancel()
        earlyHoldDrain.set(false)
        policy.onEarlyHoldChanged(false)
        policy.onTransportInterrupted()
        pendingControl?.deferred?.cancel()
        pendingControl = null
    }

    suspend fun start() {
        // Throws on a second call, including after negotiateOnly, because both set the same flag.
        check(started.compareAndSet(false, true)) { "AudioUplinkClient.start already called" }
        if (disposed.get()) error("disposed")

        // State is reset before negotiating, and the pump starts only after negotiation returns.
        // If doNegotiate throws, the pump stays stopped.
        resetFreshSessionState()

        doNegotiate()
        startPump()
        Timber.tag(TAG).i("started stream=${options.streamIndex} gen=${options.connectionGeneration}")
    }

    /**
     * Negotiates and starts the pump; usable without [start] and after [detachForReconnect].
     * Session state is reset only on the first start.
     */
    suspend fun negotiateOnly() {
        if (disposed.get()) error("disposed")
        // The reset runs only on the first start. A renegotiation after detachForReconnect keeps
        // the sequence, the input position and the confirmed sequence.
        if (started.compareAndSet(false, true)) {
            resetFreshSessionState()
        }
        // Clears the flag set by detachForReconnect before negotiating again.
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
        val status = awaitControl(msgId, "negotiated") { sendText(payload) }
        // Accepts only protocol version 2 with the same transport as requested. onError fires
        // before the throw, so the listener sees the mismatch as well as the caller.
        if (status.protocolVersion != 2 || status.transport != options.transport) {
            val err = IllegalStateException(
                "negotiate mismatch protocol=${status.protocolVersion} transport=${status.transport}",
            )
            options.onError?.invoke(err)
            throw err
        }
    }

}
