/*
 * Runs one translation session over a WebSocket obtained from options.connect: it sends an open
 * control message, drives one AudioUplinkClient per stream index for PCM upload, and routes
 * inbound text frames to session control, to the uplinks, or to onEvent. Control requests go
 * through awaitSession, which parks a single PendingSession that handleSessionStatus completes
 * when a reply with the matching message id and event arrives. Sequenced events pass through a
 * TranslationEventCursor and are applied one at a time under a mutex, with replay requests sent
 * when the cursor or a pong shows missing events. After a disconnect, scheduleReconnect retries
 * with backoff, either as a fresh open or as a resume that replays events and reattaches each
 * uplink to its server snapshot within resumeGraceMs. State changes go through setState, and fail
 * and disposeInternal tear down the heartbeat, reconnect job, uplinks and socket.
 */
package com.example.dymestyandroid.network.audio.session

import com.example.dymestyandroid.logging.IdTrace
import com.example.dymestyandroid.logging.SessionEnvObserver
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.AudioUplinkMessages
import com.example.dymestyandroid.network.audio.ConcentusOpusEncoderAdapter
import com.example.dymestyandroid.network.audio.OpusEncoderFactory
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket
import okio.ByteString
import timber.log.Timber

/**
 * Resumable multi-stream translation session over one WebSocket.
 */
class ResumableTranslationClient(
    private val scope: CoroutineScope,
    private val options: Options,
) {
    /**
     * One entry per audio stream. streamIndex is the key into uplinks, and the three language
     * strings are copied unchanged into that stream's AudioUplinkClient.Options by createUplinks.
     */
    data class StreamConfig(
        val streamIndex: Int = 1,
        val lang: String = "auto",
        val sourceLang: String = "auto",
        val targetLang: String = "en-US",
    )

    /**
     * Published through state and onState. fail returns early once ENDED or FAILED is set, and
     * onWebSocketDisconnected ignores both, so neither state is left by any path shown here.
     */
    enum class State {
        CONNECTING,
        READY,
        RECONNECTING,
        REPLAYING,
        ENDED,
        FAILED,
    }

    /**
     * connect receives abortConnect so that a dispose during connection can be observed. onEvent
     * runs on eventDispatcher. The default* values apply until an opened or resumed status
     * supplies its own grace and buffer limits. now is the single clock used for pong timing,
     * grace checks, gap timing and message ids.
     */
    data class Options(
        val connect: suspend (abort: AtomicBoolean) -> WebSocket,
        val streams: List<StreamConfig>,
        val businessAction: String = "single_translate",
        val createOpusEncoder: OpusEncoderFactory? = ConcentusOpusEncoderAdapter.factory,
        val automaticCodec: Boolean = true,
        val onEvent: suspend (String) -> Unit,
        val eventDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
        val onState: (State) -> Unit = {},
        val onError: (Throwable) -> Unit = {},
        val onHistoryId: ((String) -> Unit)? = null,
        val onFrameEnqueued: ((Int) -> Unit)? = null,
        val onSendRejected: ((String) -> Unit)? = null,
        val connectionGeneration: Long = 0,
        val heartbeatIntervalMs: Long = 5_000,
        val pongTimeoutMs: Long = 15_000,
        val defaultResumeGraceMs: Long = 30_000,
        val defaultMaxBufferedAudioMs: Long = 10_000,
        val controlTimeoutMs: Long = 5_000,
        /** When true, [start] only opens the session and streams are negotiated via [ensureStream]. */
        val deferNegotiate: Boolean = false,
        val now: () -> Long = { System.currentTimeMillis() },
    )

    /**
     * Reset on open, on resume and whenever the heartbeat starts. The heartbeat loop treats a gap
     * longer than pongTimeoutMs since this value as a disconnect.
     */
    private var lastPongAt: Long = 0L
    /**
     * Set only when a session that can be resumed loses its socket. scheduleReconnect compares now
     * minus this value against resumeGraceMs before each resume attempt.
     */
    private var detachedAt: Long = 0L
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    private val _state = MutableStateFlow(State.CONNECTING)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * deliverReliable offers each sequenced raw event here, and the application loop drains
     * nextPending. The cursor advances only after onEvent returns, so lastAppliedEventSeq counts
     * applied events, not received ones.
     */
    internal val cursor = TranslationEventCursor()
    /**
     * Fixed for the lifetime of this instance and sent in every open message, including re-opens
     * done by resumeSession, so all opens from one client share the same id.
     */
    private val startRequestId = UUID.randomUUID().toString().also {
        IdTrace.create("translation", "startRequestId" to it)
    }
    /**
     * Set by applyOpened. Resume is attempted only when both this and resumeToken are non-blank;
     * otherwise a reconnect falls back to a fresh open.
     */
    private var translationSessionId: String? = null
    private var resumeToken: String? = null
    private var connectionEpoch: Long = 0L
    /**
     * Both start from the option defaults and are replaced by values from opened or resumed
     * statuses. maxBufferedAudioMs also sizes new uplink queues through uplinkMaxQueuedSamples.
     */
    private var resumeGraceMs: Long = options.defaultResumeGraceMs
    private var maxBufferedAudioMs: Long = options.defaultMaxBufferedAudioMs

    /**
     * Holds the id of the latest resume request. handleSessionStatus uses it to match
     * replay_complete and to keep an ended reply to the resume from being handled twice.
     */
    @Volatile
    private var resumeMessageId: String? = null
    /**
     * The current socket. Callbacks compare their source against it, so frames and closes from a
     * replaced socket are dropped. getAndSet(null) lets exactly one path take and close a given
     * socket.
     */
    private val wsRef = AtomicReference<WebSocket?>(null)
    /**
     * Keyed by streamIndex. Filled by createUplinks from options.streams or lazily by
     * ensureStream, rebound to each new socket on reconnect, and cleared by disposeInternal.
     */
    private val uplinks = ConcurrentHashMap<Int, AudioUplinkClient>()
    /**
     * Each deliverReliable call launches its own drain coroutine. This lock makes those coroutines
     * run one after another, so onEvent sees sequenced events one at a time and in cursor order.
     */
    private val eventApplicationMutex = Mutex()
    private val started = AtomicBoolean(false)
    /**
     * Once set, pushPcm drops audio, disconnects no longer schedule reconnects, gap healing stops,
     * and any session end completes cleanly instead of failing.
     */
    private val finishing = AtomicBoolean(false)
    private val disposed = AtomicBoolean(false)
    /**
     * Set only by dispose. It is passed into connect and checked right after connect returns and
     * inside the reconnect loop.
     */
    private val abortConnect = AtomicBoolean(false)
    private val messageSeq = AtomicLong(0)
    /**
     * At most one control request is outstanding. A new awaitSession overwrites any previous one,
     * so a late reply to the older request no longer matches.
     */
    private var pendingSessionControl: PendingSession? = null
    /**
     * Created by finish and completed by completeEnded or dispose; finish suspends on it after the
     * uplinks have finished.
     */
    private var endedDeferred: CompletableDeferred<Unit>? = null
    /**
     * Feeds backoffMs and is reset to 0 only after a successful reconnect. A new scheduleReconnect
     * does not reset it, so backoff keeps growing across drops that follow each other.
     */
    private var reconnectAttempt = 0

    /**
     * A fresh deferred is created for every resume. It is completed with throughEventSeq when
     * replay_complete arrives carrying the resume message id.
     */
    @Volatile
    private var replayComplete: CompletableDeferred<Long>? = null

    /**
     * Written only by fail, together with lastErrorCode and lastFailureKind. The initial values
     * stay in place until the first failure.
     */
    @Volatile
    var lastFailureReason: String = ""
        private set

    @Volatile
    var lastErrorCode: String? = null
        private set

    @Volatile
    var lastFailureKind: TranslationSessionFailureKind = TranslationSessionFailureKind.CONNECTION_ERROR
        private set

    /** Why the last reconnect was attempted (ws closed/error/pong timeout). */
    private var lastDisconnectReason: String = ""

    /** Tracks a gap repeatedly reported on the same receivedSeq. */
    private var lastGapReceivedSeq: Long = Long.MIN_VALUE
    /**
     * Together with lastGapReceivedSeq, measures how long gap reports keep naming the same
     * receivedSeq. The value 0 means no gap has been seen yet.
     */
    private var lastGapFirstSeenAt: Long = 0L

    companion object {
        private const val TAG = "ResumableTranslation"
        private const val DIAG_TAG = "TranslationAudio"
        /**
         * A gap reported again on the same receivedSeq for at least this many milliseconds is
         * treated as unrecoverable by healAudioSequenceGap.
         */
        private const val GAP_STUCK_TIMEOUT_MS = 2_000L
    }

    fun lastAppliedEventSeq(): Long = cursor.lastAppliedEventSeq()

    fun translationSessionIdOrNull(): String? = translationSessionId

    /**
     * Returns null when the stream was never created or after disposeInternal has cleared the map.
     */
    fun uplink(streamIndex: Int = 1): AudioUplinkClient? = uplinks[streamIndex]

    suspend fun start() {
        // compareAndSet makes any second call throw, even when the first one failed, so a failed
        // instance cannot be started again.
        check(started.compareAndSet(false, true)) { "already started" }
        check(!disposed.get()) { "disposed" }
        setState(State.CONNECTING)
        try {
            // READY and the heartbeat follow only after the open reply and stream negotiation have
            // succeeded.
            openFreshSession()
            setState(State.READY)
            startHeartbeat()
        } catch (e: Exception) {
            // If the caller was cancelled, ensureActive rethrows that cancellation, so it is not
            // recorded through fail or onError.
            currentCoroutineContext().ensureActive()
            val reason = e.message ?: "open_incomplete"
            // A code is kept only when the message mentions open or session. For example, the
            // "aborted" exception from openFreshSession gives reason "aborted" and a null code.
            val code = e.message?.takeIf { msg -> msg.contains("open") || msg.contains("session") }
            fail(e, reason, code)
            // Rethrown after fail so the caller also sees the original exception.
            throw e
        }
    }

    /**
     * Samples are silently dropped when no uplink exists for the index, while finishing or
     * disposed, and in CONNECTING, ENDED or FAILED.
     */
    fun pushPcm(samples: ShortArray, streamIndex: Int = 1) {
        if (disposed.get() || finishing.get()) return
        val client = uplinks[streamIndex] ?: return
        // PCM is also accepted while reconnecting or replaying.
        when (_state.value) {
            State.READY, State.RECONNECTING, State.REPLAYING -> client.pushPcm(samples)
            else -> Unit
        }
    }

    fun updateNetwork(queuedAudioMs: Double = 0.0, congested: Boolean = false, effectiveUploadKbps: Double = 0.0, streamIndex: Int = 1) {
        // Only READY forwards network hints; they are ignored while a reconnect or replay is in
        // progress.
        if (_state.value != State.READY) return
        uplinks[streamIndex]?.updateNetwork(queuedAudioMs, congested, effectiveUploadKbps)
    }

    /** Called when the WS closes or an error arrives. */
    fun onWebSocketDisconnected(reason: String = "", source: WebSocket? = null) {
        // A null source, which internal callers use, skips the stale-socket check.
        if (source != null && wsRef.get() !== source) return
        if (disposed.get() || _state.value == State.ENDED || _state.value == State.FAILED) return
        // Repeated drops while a reconnect is pending fold into that reconnect. REPLAYING is not
        // excluded, so a drop during resume starts a new reconnect.
        if (_state.value == State.RECONNECTING) return
        lastDisconnectReason = reason

        // The socket is detached before the uplinks so that nothing keeps sending on it.
        val old = wsRef.getAndSet(null)
        runCatching { old?.close(1000, "replaced") }
        for (uplink in uplinks.values) {
            uplink.detachForReconnect()
        }
        stopHeartbeat()
        // While finishing, a drop never reconnects. Before a session id exists it fails the
        // session; after that it only logs and leaves finish to time out or see ENDED.
        if (finishing.get()) {
            if (translationSessionId == null) {
                fail(IllegalStateException("disconnected before session opened"), "open_incomplete", "open_incomplete")
            } else {
                Timber.tag(DIAG_TAG).w("%s", "ws disconnected during finish; skip reconnect reason=$reason")
            }
            return
        }
        val sid = translationSessionId
        val tok = resumeToken
        // Without an id and a token, only a fresh open is possible. detachedAt and the state stay
        // unchanged, so the grace check does not apply.
        if (sid.isNullOrBlank() || tok.isNullOrBlank()) {
            Timber.tag(DIAG_TAG).i("%s", "reconnect scheduled openRetry=true reason=$reason hasSessionId=false")
            scheduleReconnect(openRetry = true, disconnectReason = reason)
            return
        }
        // The grace window starts at the drop, before any backoff delay.
        detachedAt = options.now()
        setState(State.RECONNECTING)
        Timber.tag(DIAG_TAG).i("%s", "reconnect scheduled openRetry=false reason=$reason hasSessionId=true")
        scheduleReconnect(openRetry = false, disconnectReason = reason)
    }

    /**
     * Always returns true. Frames from a stale socket, after dispose, or in FAILED are swallowed
     * without further processing.
     */
    fun onTextMessage(raw: String, source: WebSocket? = null): Boolean {
        if (source != null && wsRef.get() !== source) return true
        if (disposed.get()) return true
        if (_state.value == State.FAILED) return true
        // handleSessionStatus always runs first. A status that has a positive eventSeq but no
        // event then goes to the ordered path, and any status with an event stops here. Other
        // frames fall through to the uplinks.
        TranslationSessionMessages.parseSession(raw)?.let { (id, status) ->
            handleSessionStatus(id, status, raw)
            if (status.eventSeq != null && status.eventSeq > 0L && status.event == null) {
                deliverReliable(raw, status.eventSeq)
                return true
            }
            if (status.event != null) {
                return true
            }
        }
        var consumed = false
        // Every uplink is offered the frame, even after one has already consumed it.
        for (uplink in uplinks.values) {
            if (uplink.onTextMessage(raw)) consumed = true
        }
        if (consumed) return true

        val eventSeq = TranslationSessionMessages.parseEventSeq(raw)
        // Sequenced frames use the ordered path. Unsequenced ones are launched directly with no
        // ordering, and any onEvent failure is swallowed by runCatching.
        if (eventSeq != null && eventSeq > 0L) {
            deliverReliable(raw, eventSeq)
            return true
        }
        scope.launch(options.eventDispatcher) {
            runCatching { options.onEvent(raw) }
        }
        return true
    }

    fun onBinaryMessage(bytes: ByteString) {
        // Binary frames are ignored.
    }

    /**
     * Polls the state until ENDED. It waits through reconnect and replay, finishes each uplink
     * after its audio recovery, then suspends on endedDeferred. The whole loop is bounded by
     * timeoutMs, and on success disposeInternal closes everything.
     */
    suspend fun finish(timeoutMs: Long = 15_000, dropUnsent: Boolean = false) {
        if (disposed.get()) return
        finishing.set(true)
        // An existing deferred is reused, so a later finish call waits on the same completion.
        endedDeferred = endedDeferred ?: CompletableDeferred()
        val ok = withTimeoutOrNull(timeoutMs) {
            while (true) {
                if (_state.value == State.ENDED) return@withTimeoutOrNull true
                if (_state.value == State.RECONNECTING || _state.value == State.REPLAYING) {
                    delay(20)
                    continue
                }
                // CONNECTING or FAILED throws immediately. The exception passes out of
                // withTimeoutOrNull and finish without calling fail.
                if (_state.value != State.READY) {
                    throw IllegalStateException("session_not_ready_to_finish")
                }
                try {
                    for (uplink in uplinks.values) {
                        uplink.awaitAudioRecovery()
                        uplink.finish(dropUnsent)
                    }
                    endedDeferred!!.await()
                } catch (e: Exception) {
                    // When the outer finish timeout fires, this block is cancelled and
                    // ensureActive rethrows, so only timeouts raised by the inner uplink calls
                    // reach the branch below.
                    currentCoroutineContext().ensureActive()
                    if (_state.value == State.RECONNECTING || _state.value == State.REPLAYING) {
                        // WS dropped mid-finish; poll until READY again.
                        continue
                    }
                    when (e) {
                        is TimeoutCancellationException -> {
                            Timber.tag(DIAG_TAG).w("%s", "finish control timed out; waiting for ended or finish timeout")
                            // After a short pause the loop runs again and calls awaitAudioRecovery
                            // and finish on every uplink once more.
                            delay(50)
                        }
                        else -> {
                            if (e.message == "audio_format_recovery_required") {
                                // Sends this error down the reconnect path; the loop then waits
                                // through RECONNECTING and retries once READY returns.
                                onWebSocketDisconnected("finish control: ${e.message}")
                            } else {
                                throw e
                            }
                        }
                    }
                }
            }
            // The loop leaves only through return or throw, so this value is never produced.
            @Suppress("UNREACHABLE_CODE")
            false
        }
        // A null result means timeoutMs elapsed before ENDED.
        if (ok != true) {
            val timeout = IllegalStateException("session_end_timeout")
            fail(timeout, "session_end_timeout", "session_end_timeout")
            throw timeout
        }
        disposeInternal(closeWs = true)
    }

    /**
     * Blocks any pending connect and the reconnect loop before tearing down, then releases a
     * waiting finish and publishes ENDED after disposed is already set.
     */
    fun dispose() {
        if (disposed.get()) return
        abortConnect.set(true)
        reconnectJob?.cancel()
        stopHeartbeat()
        disposeInternal(closeWs = true)
        endedDeferred?.complete(Unit)
        setState(State.ENDED)
    }

    /**
     * The order is connect, check for abort, publish the socket, create the uplinks bound to it,
     * and then open. Stream negotiation happens only after the opened reply arrives.
     */
    private suspend fun openFreshSession() {
        val ws = options.connect(abortConnect)
        // If dispose happened during connect, the new socket is closed and the exception reaches
        // start, which reports it through fail.
        if (abortConnect.get() || disposed.get()) {
            runCatching { ws.close(1000, "aborted") }
            throw IllegalStateException("aborted")
        }
        wsRef.set(ws)
        createUplinks(ws)
        val openId = nextMessageId("open")
        val open = TranslationSessionMessages.buildOpen(openId, options.businessAction, startRequestId)
        // awaitSession registers the pending request before sending, so a reply that arrives
        // quickly still finds it.
        val opened = awaitSession(openId, "opened") { sendText(ws, open) }
        applyOpened(opened)
        // With deferNegotiate, streams are negotiated later through ensureStream.
        if (options.deferNegotiate) {
            lastPongAt = options.now()
            return
        }
        for (config in options.streams) {
            val uplink = uplinks[config.streamIndex] ?: continue
            uplink.negotiateOnly()
        }
        lastPongAt = options.now()
    }

    /** Returns the stream's uplink, creating and negotiating it on the open socket if needed. */
    suspend fun ensureStream(
        streamIndex: Int,
        lang: String?,
        sourceLang: String?,
        targetLang: String?,
    ): AudioUplinkClient {
        check(!disposed.get()) { "disposed" }
        uplinks[streamIndex]?.let { return it }
        val ws = wsRef.get() ?: error("no websocket")
        val uplink = AudioUplinkClient(
            ws = ws,
            scope = scope,
            options = AudioUplinkClient.Options(
                businessAction = options.businessAction,
                streamIndex = streamIndex,
                lang = lang ?: "auto",
                sourceLang = sourceLang ?: "auto",
                targetLang = targetLang ?: "en-US",
                createOpusEncoder = options.createOpusEncoder,
                automatic = options.automaticCodec,
                maxQueuedSamples = uplinkMaxQueuedSamples(),
                controlTimeoutMs = options.controlTimeoutMs,
                onError = ::handleAudioError,
                onFrameEnqueued = options.onFrameEnqueued,
                onSendRejected = options.onSendRejected,
                connectionGeneration = options.connectionGeneration,
                trackUnackedFrames = true,
                now = options.now,
            ),
        )
        // Registered before negotiation so that onTextMessage, which iterates uplinks.values, can
        // route this stream's control replies to it.
        uplinks[streamIndex] = uplink
        uplink.negotiateOnly()
        return uplink
    }

    /**
     * Handles one reconnect attempt. Any exception propagates to scheduleReconnect, which decides
     * whether to retry or fail.
     */
    private suspend fun resumeSession(openRetry: Boolean, attempt: Int = 0) {
        val ws = options.connect(abortConnect)
        // If aborted during connect, it returns silently; the reconnect loop then sees the abort
        // flag and exits.
        if (abortConnect.get() || disposed.get()) {
            runCatching { ws.close(1000, "aborted") }
            return
        }
        wsRef.set(ws)
        // Existing uplinks move to the new socket and keep their sequence state.
        for (uplink in uplinks.values) {
            uplink.rebind(ws)
        }

        // Open mode starts a new server session: applyOpened replaces the id and token, and the
        // event cursor is left as it was.
        if (openRetry || translationSessionId.isNullOrBlank() || resumeToken.isNullOrBlank()) {
            val openId = nextMessageId("open")
            val open = TranslationSessionMessages.buildOpen(openId, options.businessAction, startRequestId)
            val opened = awaitSession(openId, "opened") { sendText(ws, open) }
            applyOpened(opened)
            for ((streamIndex, uplink) in uplinks.entries) {
                // A stream that has sent nothing only negotiates. Any other stream reattaches with
                // a snapshot whose receivedSequence is -1, meaning the server holds none of its
                // audio.
                if (uplink.currentSequence() == 0L && uplink.currentInputThroughSample() == 0L) {
                    uplink.negotiateOnly()
                } else {
                    uplink.resumeAttach(
                        TranslationSessionMessages.StreamSnapshot(
                            streamIndex = streamIndex,
                            receivedSequence = -1L,
                        ),
                    )
                }
            }
            // READY is published only after every uplink reports that its audio has recovered.
            for (uplink in uplinks.values) {
                uplink.awaitAudioRecovery()
            }
            lastPongAt = options.now()
            reconnectAttempt = 0
            Timber.tag(DIAG_TAG).i(
                "%s",
                "reconnect success mode=open openRetry=$openRetry attempt=$attempt " +
                    "sessionId=$translationSessionId epoch=$connectionEpoch disconnectReason=$lastDisconnectReason",
            )
            setState(State.READY)
            startHeartbeat()
            return
        }

        // In REPLAYING, pushPcm still accepts audio, the heartbeat runs, and maybeRequestReplay
        // may send requests.
        setState(State.REPLAYING)
        val resumeId = nextMessageId("resume")
        // The resume id and replay deferred are set before sending so that a replay_complete
        // arriving right away can be matched.
        resumeMessageId = resumeId
        val replayWait = CompletableDeferred<Long>()
        replayComplete = replayWait
        // The resume carries lastAppliedEventSeq, so the server replays only events after the last
        // one applied here.
        val resume = TranslationSessionMessages.buildResume(
            resumeId,
            options.businessAction,
            translationSessionId!!,
            resumeToken!!,
            cursor.lastAppliedEventSeq(),
        )
        // The reply may be resumed, or ended if the session is already over; handleSessionStatus
        // accepts either for this id.
        val snapshot = awaitSession(
            resumeId,
            "resumed",
            send = { sendText(ws, resume) },
        )
        // Null fields keep the current values, unlike applyOpened, which falls back to the option
        // defaults.
        connectionEpoch = snapshot.connectionEpoch ?: connectionEpoch
        snapshot.resumeGraceMs?.let { resumeGraceMs = it }
        snapshot.maxBufferedAudioMs?.let { maxBufferedAudioMs = it }
        for (uplink in uplinks.values) {
            uplink.updateBufferLimit(maxBufferedAudioMs)
        }
        startHeartbeat()

        // If replay_complete does not arrive within controlTimeoutMs, the timeout exception counts
        // as a failed, non-fatal attempt in scheduleReconnect.
        withTimeout(options.controlTimeoutMs) {
            if (snapshot.event != "ended") replayWait.await()
        }

        if (snapshot.event == "ended") {
            onSessionEnded(snapshot)
            return
        }

        // Stops if a session end or failure was processed during the replay.
        if (_state.value == State.ENDED || _state.value == State.FAILED) return

        for ((streamIndex, uplink) in uplinks.entries) {
            // singleOrNull yields null both when the stream is missing and when it appears more
            // than once.
            val stream = snapshot.streams.singleOrNull { it.streamIndex == streamIndex }
            // A stream the server does not know, which has sent no frames and is still on codec
            // epoch 1, simply negotiates again.
            if (stream == null && uplink.currentSequence() == 0L && uplink.currentCodecEpoch() == 1) {
                uplink.negotiateOnly()
                continue
            }
            if (stream == null) {
                // The message starts with audio_snapshot_, so scheduleReconnect treats it as
                // fatal.
                throw IllegalStateException("audio_snapshot_missing_stream")
            }
            uplink.resumeAttach(stream)
        }
        for (uplink in uplinks.values) {
            uplink.awaitAudioRecovery()
        }
        lastPongAt = options.now()
        reconnectAttempt = 0
        Timber.tag(DIAG_TAG).i(
            "%s",
            "reconnect success mode=resume openRetry=$openRetry attempt=$attempt " +
                "sessionId=$translationSessionId epoch=$connectionEpoch disconnectReason=$lastDisconnectReason",
        )
        setState(State.READY)
        // Restarts the heartbeat loop begun during replay, giving it a fresh lastPongAt.
        startHeartbeat()
    }

    /**
     * Fields missing from the reply fall back to the option defaults. The new buffer limit is
     * pushed to every existing uplink, and onHistoryId fires only for a non-blank id.
     */
    private fun applyOpened(opened: TranslationSessionMessages.SessionStatus) {
        translationSessionId = opened.translationSessionId
        resumeToken = opened.resumeToken
        connectionEpoch = opened.connectionEpoch ?: 0L
        resumeGraceMs = opened.resumeGraceMs ?: options.defaultResumeGraceMs
        maxBufferedAudioMs = opened.maxBufferedAudioMs ?: options.defaultMaxBufferedAudioMs
        for (uplink in uplinks.values) {
            uplink.updateBufferLimit(maxBufferedAudioMs)
        }
        opened.historyId?.takeIf { it.isNotBlank() }?.let { options.onHistoryId?.invoke(it) }
        Timber.tag(TAG).i(
            "%s",
            "session opened id=$translationSessionId epoch=$connectionEpoch graceMs=$resumeGraceMs maxBufMs=$maxBufferedAudioMs",
        )
        IdTrace.correlate(
            "translation",
            "translationSessionId" to translationSessionId,
            "startRequestId" to startRequestId,
            "connectionEpoch" to connectionEpoch,
            "historyId" to opened.historyId,
        )
        SessionEnvObserver.attach("translation", translationSessionId ?: startRequestId)
    }

    /**
     * Dispatches on the event name first and then completes the pending control request if the
     * reply matches it, so a single message can do both.
     */
    private fun handleSessionStatus(messageId: String?, status: TranslationSessionMessages.SessionStatus, raw: String) {
        val event = status.event
        when (event) {
            "pong" -> {
                lastPongAt = options.now()
                val lastSeq = status.lastEventSeq
                // If the server reports lastEventSeq 12 while only 10 has been applied, a replay
                // is forced even when the cursor sees no gap.
                if (lastSeq != null && lastSeq > cursor.lastAppliedEventSeq()) {
                    maybeRequestReplay(force = true)
                }
            }
            "error" -> {
                val code = status.errorCode.orEmpty()
                when {
                    // Recoverable audio gaps are healed in place rather than reconnecting, except
                    // while finishing or disposed.
                    AudioUplinkClient.isRecoverableAudioGap(code) -> {
                        if (!finishing.get() && !disposed.get()) {
                            Timber.tag(TAG).w("session error code=$code reason=${status.reason}")
                            healAudioSequenceGap(raw)
                        }
                    }
                    // These codes are treated as transient and go through the reconnect path.
                    code == "owner_timeout" || code == "session_unavailable" || code == "session_backpressure" -> {
                        Timber.tag(DIAG_TAG).w("%s", "session error code=$code reason=${status.reason}")
                        onWebSocketDisconnected("session error code=$code reason=${status.reason}")
                    }
                    // These codes fail the session at once, using the code as the error code.
                    code == "owner_unavailable" || code == "session_lost" || code == "replay_window_exceeded" -> {
                        Timber.tag(DIAG_TAG).w("%s", "session error code=$code reason=${status.reason}")
                        fail(IllegalStateException("session fatal: $code"), status.reason ?: code, code)
                    }
                    // Any other non-blank code fails the session; an error with a blank code is
                    // ignored here.
                    code.isNotBlank() -> {
                        Timber.tag(DIAG_TAG).w("%s", "session error code=$code reason=${status.reason}")
                        fail(IllegalStateException("session error: $code"), status.reason ?: code, code)
                    }
                }
            }
            "replay_complete" -> {
                // Any replay_complete clears the outstanding replay request. Only the one
                // answering the current resume releases resumeSession.
                cursor.clearReplayRequest()
                if (messageId == resumeMessageId) {
                    replayComplete?.complete(status.throughEventSeq ?: 0L)
                }
            }
            "ended" -> {
                // A sequenced ended goes through the ordered path, so onSessionEnded runs only
                // after the earlier events have been applied.
                if (status.eventSeq != null && status.eventSeq > 0L) {
                    deliverReliable(raw, status.eventSeq)
                } else if (messageId != resumeMessageId || pendingSessionControl?.expectedEvent != "resumed") {
                    onSessionEnded(status)
                }
            }
        }
        // A reply matches when its id is the pending id and its event is the expected one, or when
        // it is ended in answer to a resume.
        pendingSessionControl?.let { pending ->
            if (messageId == pending.messageId &&
                (event == pending.expectedEvent ||
                    (pending.expectedEvent == "resumed" &&
                        event == "ended"))
            ) {
                pending.deferred.complete(status)
                pendingSessionControl = null
            }
        }
    }

    private fun completeEnded() {
        endedDeferred?.complete(Unit)
        setState(State.ENDED)
    }

    /**
     * A `session.ended` with `reason=resume_expired` or state `EXPIRED` outside of finish/dispose
     * is surfaced as [State.FAILED]; any other end completes the session cleanly.
     */
    private fun onSessionEnded(status: TranslationSessionMessages.SessionStatus) {
        // During finish or dispose every end is treated as normal, including an expired one.
        if (finishing.get() || disposed.get()) {
            completeEnded()
            return
        }
        val reason = status.reason.orEmpty()
        if (reason == "resume_expired" || status.state == "EXPIRED") {
            Timber.tag(DIAG_TAG).w(
                "%s",
                "session ended abnormally reason=$reason state=${status.state} → FAILED",
            )
            fail(
                IllegalStateException("resume_expired"),
                reason.ifBlank { "resume_expired" },
                status.state,
            )
            return
        }
        completeEnded()
    }

    /**
     * Each call launches a drain coroutine. A coroutine that finds nothing pending exits at once.
     * When onEvent fails, the loop stops without advancing the cursor past that event and reports
     * the error through onError.
     */
    private fun deliverReliable(raw: String, eventSeq: Long) {
        cursor.offer(eventSeq, raw)
        if (cursor.needsReplay()) maybeRequestReplay()
        scope.launch(options.eventDispatcher) {
            eventApplicationMutex.withLock {
                while (!disposed.get()) {
                    val (appliedSeq, eventRaw) = cursor.nextPending() ?: break
                    try {
                        options.onEvent(eventRaw)
                        cursor.advanceTo(appliedSeq)
                        val status = TranslationSessionMessages.parseSession(eventRaw)?.second
                        // An ended event reached in order finishes or fails the session from
                        // inside the drain.
                        if (status?.event == "ended") {
                            onSessionEnded(status)
                        }
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        Timber.tag(TAG).w(e, "%s", "onEvent failed seq=$appliedSeq")
                        options.onError(e)
                        break
                    }
                }
            }
        }
    }

    /**
     * Needs a socket and READY or REPLAYING, and allows only one outstanding request. force skips
     * the needsReplay check, which the pong path relies on.
     */
    private fun maybeRequestReplay(force: Boolean = false) {
        val ws = wsRef.get() ?: return
        if (_state.value != State.READY && _state.value != State.REPLAYING) return
        if (cursor.hasPendingReplayRequest()) return
        if (!force && !cursor.needsReplay()) return
        cursor.markReplayRequested()
        val after = cursor.replayAfterEventSeq()
        val msgId = nextMessageId("replay")
        sendText(ws, TranslationSessionMessages.buildReplay(msgId, options.businessAction, after))
    }

    /**
     * Cancels any earlier reconnect job and runs a single retry loop on the IO dispatcher until a
     * success, a fatal error, dispose or an abort.
     */
    private fun scheduleReconnect(openRetry: Boolean, disconnectReason: String = "") {
        lastDisconnectReason = disconnectReason
        reconnectJob?.cancel()
        reconnectJob = scope.launch(Dispatchers.IO) {
            while (isActive && !disposed.get() && !abortConnect.get()) {
                // The grace check applies only to resumes; fresh-open retries have no time limit
                // here.
                if (!openRetry) {
                    val elapsed = options.now() - detachedAt
                    if (elapsed > resumeGraceMs) {
                        Timber.tag(DIAG_TAG).e(
                            "%s",
                            "reconnect failed reason=resume_grace_exceeded elapsedMs=$elapsed " +
                                "resumeGraceMs=$resumeGraceMs disconnectReason=$lastDisconnectReason",
                        )
                        fail(
                            IllegalStateException("resume grace exceeded"),
                            "resume_grace_expired",
                        )
                        return@launch
                    }
                }
                val attempt = reconnectAttempt++
                val delayMs = backoffMs(attempt)
                val elapsedSinceDetach = if (openRetry) 0L else options.now() - detachedAt
                Timber.tag(DIAG_TAG).i(
                    "%s",
                    "reconnect attempt=$attempt openRetry=$openRetry backoffMs=$delayMs " +
                        "elapsedSinceDetachMs=$elapsedSinceDetach resumeGraceMs=$resumeGraceMs " +
                        "disconnectReason=$lastDisconnectReason",
                )
                // The backoff delay runs before every attempt, including the first.
                delay(delayMs)
                if (disposed.get() || abortConnect.get()) return@launch
                try {
                    resumeSession(openRetry = openRetry, attempt = attempt)
                    return@launch
                } catch (e: Exception) {
                    // Only cancellation of this job itself is rethrown. Other cancellation
                    // exceptions, such as control timeouts, count as failed attempts.
                    if (e is CancellationException && !isActive) throw e
                    // Partial state from the failed attempt is torn down, and the state returns to
                    // RECONNECTING even from REPLAYING.
                    for (uplink in uplinks.values) {
                        uplink.detachForReconnect()
                    }
                    stopHeartbeat()
                    val old = wsRef.getAndSet(null)
                    runCatching { old?.close(1000, "resume retry") }
                    setState(State.RECONNECTING)
                    val code = e.message.orEmpty()
                    // Fatal is decided from the message text; all other failures loop and retry.
                    // For example, "audio_snapshot_missing_stream" is fatal and becomes that error
                    // code.
                    val fatal = code.contains("session_lost") ||
                        code.contains("owner_unavailable") ||
                        code.contains("replay_window") ||
                        code.startsWith("audio_snapshot_") ||
                        code == "audio_buffer_overflow"
                    Timber.tag(DIAG_TAG).w(
                        e,
                        "%s",
                        "reconnect attempt failed attempt=$attempt openRetry=$openRetry " +
                            "fatal=$fatal reason=${e.javaClass.simpleName}: ${e.message} " +
                            "disconnectReason=$lastDisconnectReason",
                    )
                    if (fatal) {
                        fail(
                            e,
                            code.ifBlank { e.javaClass.simpleName },
                            when {
                                code.contains("session_lost") -> "session_lost"
                                code.contains("owner_unavailable") -> "owner_unavailable"
                                code.contains("replay_window") -> "replay_window_exceeded"
                                // Keeps only the text before the first space, dropping any detail
                                // that follows.
                                code.startsWith("audio_snapshot_") -> code.substringBefore(' ').ifBlank { code }
                                code == "audio_buffer_overflow" -> "audio_buffer_overflow"
                                else -> null
                            },
                        )
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Attempt 0 gives 1000 ms, 1 gives 2000 and 2 gives 4000; from attempt 3 on, the result is
     * capped at 8000 ms. The shift is limited to 5 so large attempt counts cannot overflow. Jitter
     * adds 0 to 399 ms.
     */
    private fun backoffMs(attempt: Int): Long {
        val base = minOf(1000L * (1 shl attempt.coerceAtMost(5)), 8000L)
        val jitter = Random.nextLong(0, 400)
        return base + jitter
    }

    /**
     * Suspends until handleSessionStatus completes the deferred or controlTimeoutMs elapses; any
     * failure is rethrown to the caller.
     */
    private suspend fun awaitSession(
        messageId: String,
        expectedEvent: String,
        send: () -> Unit,
    ): TranslationSessionMessages.SessionStatus {
        val deferred = CompletableDeferred<TranslationSessionMessages.SessionStatus>()
        pendingSessionControl = PendingSession(messageId, expectedEvent, deferred)
        send()
        return try {
            withTimeout(options.controlTimeoutMs) { deferred.await() }
        } catch (e: Exception) {
            // Cleared only if still the current request, since a later awaitSession may already
            // have replaced it.
            if (pendingSessionControl?.messageId == messageId) {
                pendingSessionControl = null
            }
            throw e
        }
    }

    /**
     * Stopping first guarantees a single loop. Resetting lastPongAt gives a new socket the full
     * pong timeout.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        lastPongAt = options.now()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive && !disposed.get() && (_state.value == State.READY || _state.value == State.REPLAYING)) {
                delay(options.heartbeatIntervalMs)
                if (_state.value != State.READY && _state.value != State.REPLAYING) break
                val ws = wsRef.get() ?: break
                // With the defaults of 5000 and 15000 ms, a silent socket is detected at the first
                // tick after 15 s have passed since the last pong, which is about 20 s at most.
                if (options.now() - lastPongAt > options.pongTimeoutMs) {
                    Timber.tag(DIAG_TAG).w("pong timeout → reconnect")
                    // This call cancels this same job through stopHeartbeat; the break ends the
                    // loop in any case.
                    onWebSocketDisconnected(reason = "pong timeout")
                    break
                }
                // Every heartbeat reports lastAppliedEventSeq, so the server can compare it
                // against its own latest event.
                val hb = AudioUplinkMessages.buildHeartbeat(nextMessageId("hb"), cursor.lastAppliedEventSeq())
                sendText(ws, hb)
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * OkHttp's send returns false when the message cannot be enqueued; that case is reported under
     * the name "session".
     */
    private fun sendText(ws: WebSocket, json: String): Boolean {
        val queued = ws.send(json)
        if (!queued) options.onSendRejected?.invoke("session")
        return queued
    }

    /**
     * The map is cleared first. Uplinks track unacknowledged frames for replay, and negotiation
     * happens only through explicit negotiateOnly calls.
     */
    private fun createUplinks(ws: WebSocket) {
        uplinks.clear()
        for (stream in options.streams) {
            uplinks[stream.streamIndex] = AudioUplinkClient(
                ws = ws,
                scope = scope,
                options = AudioUplinkClient.Options(
                    businessAction = options.businessAction,
                    streamIndex = stream.streamIndex,
                    lang = stream.lang,
                    sourceLang = stream.sourceLang,
                    targetLang = stream.targetLang,
                    createOpusEncoder = options.createOpusEncoder,
                    automatic = options.automaticCodec,
                    maxQueuedSamples = uplinkMaxQueuedSamples(),
                    controlTimeoutMs = options.controlTimeoutMs,
                    onError = ::handleAudioError,
                    onFrameEnqueued = options.onFrameEnqueued,
                    onSendRejected = options.onSendRejected,
                    connectionGeneration = options.connectionGeneration,
                    trackUnackedFrames = true,
                    now = options.now,
                ),
            )
        }
    }

    private fun uplinkMaxQueuedSamples(): Int {
        // Allows 16000 samples per second of buffer. The default of 10000 ms gives 160000, 5000 ms
        // gives 80000, and 10 ms gives 160, which is raised to 320. The limit is read only when an
        // uplink is created; later changes go through updateBufferLimit.
        val samples = 16000 * maxBufferedAudioMs / 1000L
        return samples.toInt().coerceIn(320, 160000)
    }

    /**
     * Buffer overflow always fails the session. Recoverable uplink errors reconnect only in READY,
     * are ignored in REPLAYING, and fail otherwise, using the first word of the message as the
     * code.
     */
    internal fun handleAudioError(throwable: Throwable) {
        val message = throwable.message.orEmpty()
        if (message == "audio_buffer_overflow") {
            fail(throwable, "audio_buffer_overflow", "audio_buffer_overflow")
            return
        }
        if (_state.value == State.READY &&
            (message == "audio_recovery_timeout" ||
                message == "audio_format_recovery_required" ||
                message.contains("send rejected"))
        ) {
            // Recoverable uplink errors go through the reconnect path.
            onWebSocketDisconnected(message)
            return
        }
        if (_state.value == State.REPLAYING) return
        fail(
            throwable,
            message.ifBlank { "audio_uplink_error" },
            errorCode = message.takeIf { it.isNotBlank() }?.substringBefore(' '),
        )
    }

    /**
     * receivedSeq 41 gives a missing frame of 42. If the uplink has already passed 42 and no
     * longer holds it unacked, the gap cannot be healed and the session fails. If the status
     * cannot be parsed, receivedSeq is -1 and nothing is acknowledged.
     */
    private fun healAudioSequenceGap(raw: String) {
        if (disposed.get() || finishing.get() || _state.value == State.ENDED || _state.value == State.FAILED) return
        val audioStatus = AudioUplinkMessages.parseAudioStatus(raw)?.second
        val receivedSeq = audioStatus?.receivedSequence ?: -1L
        val missing = receivedSeq + 1
        val streamIndex = audioStatus?.streamIndex
        // A gap naming a stream targets only that uplink; without a stream index, every uplink is
        // targeted.
        val targets = if (streamIndex != null) {
            listOfNotNull(uplinks[streamIndex])
        } else {
            uplinks.values.toList()
        }
        if (targets.isEmpty()) return
        for (uplink in targets) {
            if (receivedSeq >= 0L) uplink.acknowledgeThrough(receivedSeq)
            if (missing < uplink.currentSequence() && !uplink.hasUnackedFrame(missing)) {
                fail(
                    IllegalStateException(
                        "audio_sequence_gap_unrecoverable missingSeq=$missing receivedSeq=$receivedSeq " +
                            "currentSeq=${uplink.currentSequence()}",
                    ),
                    "audio_sequence_gap_unrecoverable",
                    "audio_sequence_gap",
                )
                return
            }
        }
        val now = options.now()
        // Reports on the same receivedSeq at 0, 1500 and 2100 ms fail at 2100. A report with a new
        // receivedSeq restarts the timer.
        if (receivedSeq == lastGapReceivedSeq && lastGapFirstSeenAt > 0L) {
            if (now - lastGapFirstSeenAt >= GAP_STUCK_TIMEOUT_MS) {
                // A gap stuck on the same receivedSeq fails instead of retransmitting forever.
                fail(
                    IllegalStateException("audio_sequence_gap_unrecoverable stuck receivedSeq=$receivedSeq"),
                    "audio_sequence_gap_unrecoverable",
                    "audio_sequence_gap",
                )
                return
            }
        } else {
            lastGapReceivedSeq = receivedSeq
            lastGapFirstSeenAt = now
        }
        for (uplink in targets) {
            // Retransmission starts at the first frame the server lacks.
            uplink.retransmitFromSequence(missing)
        }
        Timber.tag(TAG).i(
            "audio gap recovery scheduled receivedSeq=$receivedSeq streams=${targets.size}",
        )
    }

    /**
     * Updates the flow and calls onState synchronously on the caller's thread.
     */
    private fun setState(value: State) {
        _state.value = value
        options.onState(value)
    }

    /**
     * Returns early once the session has ended or failed, so only the first failure is recorded.
     * onError runs last, after teardown.
     */
    private fun fail(throwable: Throwable, reason: String? = null, errorCode: String? = null) {
        if (_state.value == State.FAILED) return
        if (_state.value == State.ENDED) return
        // A blank reason and a null message fall back to lastDisconnectReason.
        val resolvedReason = reason?.takeIf { it.isNotBlank() } ?: throwable.message ?: lastDisconnectReason
        val resolvedCode = errorCode?.takeIf { it.isNotBlank() }
        lastFailureReason = resolvedReason
        lastErrorCode = resolvedCode
        lastFailureKind = TranslationSessionFailureKind.classify(resolvedReason, resolvedCode)
        Timber.tag(DIAG_TAG).e(
            throwable,
            "%s",
            "reconnect failed reason=${throwable.javaClass.simpleName}: ${throwable.message} " +
                "disconnectReason=$lastDisconnectReason tipKind=${lastFailureKind.analyticsValue} errorCode=$resolvedCode",
        )
        setState(State.FAILED)
        stopHeartbeat()
        reconnectJob?.cancel()
        for (uplink in uplinks.values) {
            uplink.detachForReconnect()
        }
        val old = wsRef.getAndSet(null)
        runCatching { old?.close(1000, "failed") }
        options.onError(throwable)
    }

    /**
     * disposed is set first so that loops and callbacks stop before the resources are released.
     */
    private fun disposeInternal(closeWs: Boolean) {
        disposed.set(true)
        stopHeartbeat()
        reconnectJob?.cancel()
        for (uplink in uplinks.values) {
            uplink.dispose()
        }
        uplinks.clear()
        if (closeWs) {
            val ws = wsRef.getAndSet(null)
            runCatching { ws?.close(1000, "dispose") }
        }
        // Without a token, no later path can attempt a resume.
        resumeToken = null
    }

    /**
     * Produces ids such as "open-1-" followed by the clock value; the counter keeps ids unique
     * within one instance.
     */
    private fun nextMessageId(prefix: String): String =
        "$prefix-${messageSeq.incrementAndGet()}-${options.now()}"

    /**
     * The single outstanding control request: the message id and expected event to match, and the
     * deferred that awaitSession suspends on.
     */
    private data class PendingSession(
        val messageId: String,
        val expectedEvent: String,
        val deferred: CompletableDeferred<TranslationSessionMessages.SessionStatus>,
    )
}
